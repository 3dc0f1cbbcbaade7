package eu.velvevo.src.transform;

import com.velvevo.s.fw.utils.HParamsQueryString;
import com.velvevo.s.fw.utils.HUrl;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * <p>
 * <b>Ordonnancement</b><br>
 * La chaine de paramètre objet est supposée ordonnancée sur les points suivants :
 * <ul>
 * <li>On considère une chaine ordonnancée dont les tokens sont les éléments ajoutés au fur et à mesure.</li>
 * <li>En créant un nouveau token, il y a 2 cas en testant la clé avec le dernier token :
 * <ul>
 * <li>soit une des clés est égale à "transform", alors le token est ajouté à la fin de la
 * chaine,</li>
 * <li>soit une clé est différente de "transform", alors le token peut être inséré à l'intérieur de
 * la chaine.</li>
 * </ul>
 * </li>
 * <li>Un token "transform" est unique.</li>
 * </ul>
 * </p>
 * Encapsule les paramètres d'une transformation.
 * <p>
 * Le but de cette classe est de centraliser la demande de transformer du contenu dans un type et de
 * chainer des transformations afin de fournir un rendu final.
 * </p>
 *
 */
public class TfmParams {

   // Constantes

   /**
    * Type de transformation.
    */
   public static final String PARAM_TRANSFORM = "transform";
   /**
    * Param utilisé lors de la sérialisation.
    */
   protected static final String PARAM_TRANSFORM_EQ = PARAM_TRANSFORM + '=';

   // Membres

   /**
    * Type de transformation.
    */
   protected String fTransformType = null;
   /**
    * Liste des paramètres.
    */
   protected ArrayList<TfmParam> fParams = null;
   /**
    * Transformation précédente. Lors de la création,
    * {@link #setNextTransform(TfmParams)} doit être appelé depuis le premier TfmParams afin de
    * définir l'instance précédente.
    */
   protected TfmParams fPrevTransform = null;
   /**
    * Transformation suivante. Lors de la création, {@link #setNextTransform(TfmParams)} doit être
    * appelé depuis le premier TfmParams afin de définir l'instance suivente.
    */
   protected TfmParams fNextTransform = null;

   // Factory

   /**
    * Création d'un TfmParams avec juste le type. <br>
    * Attention aucun contrôle fait.
    *
    * @param pTransformType
    * @return
    */
   public static final TfmParams newTfmParamsOfType(String pTransformType) {
      // The type is not checked, and may be null.
      return new TfmParams(pTransformType);
   }

   /**
    * Décode une queryString.
    * 
    * @param pQueryString
    *           chaine encodée à décoder "transform=...&...&param1=...&..."
    * @param pEncoding
    *           encodage du contenu de pQueryString (si null utilisera UTF-8)
    * @return
    * @throws Exception
    */
   public static final TfmParams newTfmParamsByQueryString(String pQueryString, String pEncoding) throws Exception {
      // pQueryString must be non-empty, since parseQs reads its first char. Returns null when it
      // holds no transform= part.
      TfmParams vRootResult = new TfmParams();
      parseQs(vRootResult, pQueryString, pEncoding);
      if (vRootResult.fTransformType == null) {
         return null;
      }
      return vRootResult;
   }

   /**
    * Décode une queryString.
    * 
    * @param pQueryString
    *           chaine encodée à décoder "transform=...&...&param1=...&..." contenu en avant
    *           du param
    * @param pEncoding
    *           encodage du contenu de pQueryString (si null utilisera UTF-8)
    * @param pDefaultTransformType
    *           type de transformation par défaut, si null et non trouvé, uniquement instancié le
    *           TfmParams, sans type.
    * @return
    * @throws Exception
    */
   public static final TfmParams newTfmParamsByQueryString(String pQueryString, String pEncoding, String pDefaultTransformType) throws Exception {
      // Unlike the two-argument form, this never returns null, though the type stays null if
      // pDefaultTransformType is null.
      TfmParams vRootResult = new TfmParams();
      parseQs(vRootResult, pQueryString, pEncoding);
      if (vRootResult.fTransformType == null) {
         vRootResult.fTransformType = pDefaultTransformType;
      }
      return vRootResult;
   }

   /**
    * @param pUrl
    * @return
    * @throws Exception
    */
   public static final TfmParams newTfmParamsByUrl(HUrl pUrl) throws Exception {
      // Same chaining as parseQs, but over names and values the HUrl iterator already splits.
      // Params before the first transform go to the root.
      TfmParams vRootResult = new TfmParams();
      TfmParams vCurrResult = vRootResult;
      HParamsQueryString.ParamsIterator vIt = pUrl.hGetParamNames();
      if (vIt != null) {
         while (vIt.hasNext()) {
            String vName = (String) vIt.next();
            if (PARAM_TRANSFORM.equals(vName)) {
               if (vCurrResult.fTransformType != null) {
                  TfmParams vNextResult = new TfmParams();
                  vCurrResult.setNextTransform(vNextResult);
                  vCurrResult = vNextResult;
               }
               vCurrResult.fTransformType = vIt.getValue();
            }
            else {
               vCurrResult.xAddParam(new TfmParam(vName, vIt.getValue()));
            }
         }
      }
      // Null when no transform parameter was seen at all.
      if (vRootResult.fTransformType == null) {
         vRootResult = null;
      }
      return vRootResult;
   }

   /**
    * @param pQS
    * @return
    * @throws Exception
    */
   public static final TfmParams newTfmParamsByQueryString(HParamsQueryString pQS) throws Exception {
      // Same logic as newTfmParamsByUrl, over an HParamsQueryString.
      TfmParams vRootResult = new TfmParams();
      TfmParams vCurrResult = vRootResult;
      HParamsQueryString.ParamsIterator vIt = pQS.hGetParamNames();
      if (vIt != null) {
         while (vIt.hasNext()) {
            String vName = (String) vIt.next();
            if (PARAM_TRANSFORM.equals(vName)) {
               if (vCurrResult.fTransformType != null) {
                  TfmParams vNextResult = new TfmParams();
                  vCurrResult.setNextTransform(vNextResult);
                  vCurrResult = vNextResult;
               }
               vCurrResult.fTransformType = vIt.getValue();
            }
            else {
               vCurrResult.xAddParam(new TfmParam(vName, vIt.getValue()));
            }
         }
      }
      if (vRootResult.fTransformType == null) {
         vRootResult = null;
      }
      return vRootResult;
   }

   /**
    * Splits on '&' after skipping one leading '?' or '&'. Each transform= segment starts a new
    * TfmParams linked after the current one, and later params attach to it. Example:
    * "?transform=a&x=1&transform=b&y=2" gives a{x=1} -> b{y=2}.
    */
   protected static void parseQs(TfmParams pRootResult, String pQueryString, String pEncoding) throws Exception {
      TfmParams vCurrResult = pRootResult;
      char vFirst = pQueryString.charAt(0);
      int vOffsBegin = (vFirst == '?' || vFirst == '&') ? 1 : 0;
      int vOffsEnd = pQueryString.indexOf('&', vOffsBegin);
      // indexOf gives -1 when no '&' is left. The last segment is handled after the loop.
      while (vOffsEnd > 0) {
         // Empty segments such as "&&" are skipped.
         if (vOffsEnd > vOffsBegin) {
            String vQSPart = pQueryString.substring(vOffsBegin, vOffsEnd);
            if (vQSPart.startsWith(PARAM_TRANSFORM_EQ)) {
               if (vCurrResult.fTransformType != null) {
                  TfmParams vNextResult = new TfmParams();
                  vCurrResult.setNextTransform(vNextResult);
                  vCurrResult = vNextResult;
               }
               // The transform value is kept as raw text, never URL-decoded, unlike param values.
               vCurrResult.fTransformType = vQSPart.substring(PARAM_TRANSFORM_EQ.length());
            }
            else {
               TfmParam vParam = new TfmParam();
               vParam.setQS(vQSPart, pEncoding);
               vCurrResult.xAddParam(vParam);
            }
         }
         vOffsBegin = vOffsEnd + 1;
         vOffsEnd = pQueryString.indexOf('&', vOffsBegin);
      }
      // The segment after the last '&'. A trailing '&' leaves nothing to add.
      if (vOffsBegin < pQueryString.length()) {
         String vQSPart = pQueryString.substring(vOffsBegin);
         if (vQSPart.startsWith(PARAM_TRANSFORM_EQ)) {
            if (vCurrResult.fTransformType != null) {
               TfmParams vNextResult = new TfmParams();
               vCurrResult.setNextTransform(vNextResult);
               vCurrResult = vNextResult;
            }
            vCurrResult.fTransformType = vQSPart.substring(PARAM_TRANSFORM_EQ.length());
         }
         else {
            TfmParam vParam = new TfmParam();
            vParam.setQS(vQSPart, pEncoding);
            vCurrResult.xAddParam(vParam);
         }
      }
   }

   /**
    * Walks at most 100 links after pTransform, so a chain longer than 100 is rejected too, not
    * only a real loop. On failure only the link just added is cut before throwing.
    */
   private static void xControlCycle(TfmParams pTransform) throws Exception {
      TfmParams vNext = pTransform.fNextTransform;
      int i = 0;
      while (vNext != null) {
         if (++i > 100) {
            pTransform.fNextTransform.fPrevTransform = null;
            pTransform.fNextTransform = null;
            throw LogMgr.newException("L'ajout de cette transformation aurait entrainée une boucle inifinie.");
         }
         vNext = vNext.fNextTransform;
      }
   }

   // Sous classe

   /**
    * Encapsulation d'un param.
    *
    */
   public static class TfmParam implements Comparable<TfmParam> {

      // Membres

      /**
       * Clé de paramètre.
       */
      protected String fKey = null;
      /**
       * Valeur.
       */
      protected String fValue = null;
      /**
       * queryString.
       */
      protected String fQueryString = null;

      /**
       * Keys must be non-null: equals and compareTo call methods on them.
       */
      public TfmParam(String pKey, String pValue) {
         fKey = pKey;
         fValue = pValue;
      }

      public TfmParam() {
      }

      /**
       * The key is what comes before the first '='. With no '=', the whole segment is the key and
       * the value stays null.
       */
      protected void setQS(String pQueryString, String pEncoding) {
         String vEncoding = (pEncoding != null) ? pEncoding : "UTF-8";
         int vOffsVal = pQueryString.indexOf('=');
         if (vOffsVal >= 0) {
            fKey = pQueryString.substring(0, vOffsVal);
            vOffsVal++;
            // Decodes only when a '+' or '%' follows the '='. Otherwise the value is copied as is.
            // A decoding failure is logged and leaves the value null.
            if (pQueryString.indexOf('+', vOffsVal) < 0 && pQueryString.indexOf('%', vOffsVal) < 0) {
               fValue = pQueryString.substring(vOffsVal);
            }
            else {
               try {
                  fValue = URLDecoder.decode(pQueryString.substring(vOffsVal), vEncoding);
               }
               catch (Exception e) {
                  LogMgr.publishException(e);
               }
            }
         }
         else {
            fKey = pQueryString;
         }
         // The raw segment is cached only for UTF-8, the encoding getQS uses when rebuilding. With
         // any other encoding, getQS re-encodes it in UTF-8.
         if (vEncoding.equals("UTF-8")) {
            fQueryString = pQueryString;
         }
      }

      // Propriétés

      /**
       * @return clé du paramètre
       */
      public String getParamKey() {
         return fKey;
      }

      /**
       * @return valeur du paramètre
       */
      public String getParamValue() {
         return fValue;
      }

      /**
       * @return the fQueryString
       */
      public String getQS() {
         // Built lazily and cached. With a null value it is the key alone. If encoding fails it
         // stays null, and the next call tries again.
         if (fQueryString == null) {
            if (fValue == null) {
               fQueryString = fKey;
            }
            else {
               try {
                  String vVal = HUrl.hEncodeParam(fValue, "UTF-8");
                  fQueryString = new StringBuilder(fKey.length() + 1 + vVal.length()).append(fKey).append('=').append(vVal).toString();
               }
               catch (Exception e) {
                  LogMgr.publishException(e);
               }
            }
         }
         return fQueryString;
      }

      @Override
      public boolean equals(Object pObject) {
         // Compares key and value only. The cached query string is not part of equality.
         if (pObject != null && pObject instanceof TfmParam) {
            TfmParam vObj = (TfmParam) pObject;
            return vObj.getParamKey().equals(this.getParamKey()) && Objects.equals(vObj.getParamValue(), this.getParamValue());
         }
         return false;
      }

      /**
       * Orders by key, then value, with a null value first. xAddParam keeps fParams in this order,
       * so params with the same key sit next to each other.
       */
      @Override
      public int compareTo(TfmParam pObject) {
         if (pObject == null) {
            return -1;
         }
         if (!(pObject instanceof TfmParam)) {
            throw new ClassCastException();
         }
         TfmParam vObj = pObject;
         int vRes = this.getParamKey().compareTo(vObj.getParamKey());
         if (vRes != 0) {
            return vRes;
         }
         String vOtherVal = vObj.getParamValue();
         // A reference match also covers both values being null.
         if (fValue == vOtherVal) {
            return 0;
         }
         if (fValue == null) {
            return -1;
         }
         if (vOtherVal == null) {
            return 1;
         }
         return fValue.compareTo(vOtherVal);
      }
   }

   // Constructeur

   /**
    * Constructeur protected.
    */
   protected TfmParams() {

   }

   /**
    * @param pTransformType
    */
   protected TfmParams(String pTransformType) {
      fTransformType = pTransformType;
   }

   /**
    * The param list is copied with ArrayList.clone, so TfmParam instances are shared. The clone
    * has no previous transform. A deep clone rebuilds the following chain only.
    */
   public TfmParams cloneTfmParams(boolean pDeep) throws Exception {
      TfmParams vClone = new TfmParams(this.fTransformType);
      if (this.fParams != null) {
         vClone.fParams = (ArrayList<TfmParam>) this.fParams.clone();
      }
      if (pDeep && this.fNextTransform != null) {
         vClone.setNextTransform(this.fNextTransform.cloneTfmParams(pDeep));
      }
      return vClone;
   }

   // Propriétés

   /**
    * @return nombre de paramètres de cette transformation
    */
   public int countParams() {
      return fParams != null ? fParams.size() : 0;
   }

   /**
    * Consultation d'un objet.
    *
    * @param pKeyParam
    * @return
    */
   public boolean hasParamValue(String pKeyParam) {
      // "transform" always reports true, even when the type is null.
      if (pKeyParam == null) return false;
      if (pKeyParam.equals(PARAM_TRANSFORM)) return true;
      if (fParams == null) return false;
      TfmParam vPar;
      for (int i = 0; i < fParams.size(); i++) {
         vPar = fParams.get(i);
         if (vPar.getParamKey().equals(pKeyParam)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Consultation d'un objet.
    *
    * @param pKeyParam
    * @return
    */
   public String getParamValue(String pKeyParam) {
      if (pKeyParam == null) return null;
      if (pKeyParam.equals(PARAM_TRANSFORM)) return fTransformType;
      if (fParams == null) return null;
      TfmParam vPar;
      for (int i = 0; i < fParams.size(); i++) {
         vPar = fParams.get(i);
         if (vPar.getParamKey().equals(pKeyParam)) {
            return vPar.getParamValue();
         }
      }
      return null;
   }

   /**
    * Extrait les valeurs du tableau.
    *
    * @param pKeyParam
    * @return
    * @throws Exception
    */
   public String[] getParamValues(String pKeyParam) throws Exception {
      // Relies on params with equal keys being contiguous, which xAddParam's sorted insert
      // ensures. Values come in compareTo order, not insertion order: adding k=2 then k=1 returns
      // {"1","2"}.
      if (pKeyParam == null) return null;
      if (pKeyParam.equals(PARAM_TRANSFORM)) return new String[] { fTransformType };
      if (fParams == null) return null;
      int vStart = -1;
      int vEnd = -1;
      TfmParam vPar;
      for (int i = 0; i < fParams.size(); i++) {
         vPar = fParams.get(i);
         if (vPar.getParamKey().equals(pKeyParam)) {
            if (vStart == -1) vStart = i;
            vEnd = i;
         }
      }
      if (vStart == -1) return null;
      String[] vRes = new String[vEnd - vStart + 1];
      for (int i = 0; i < vRes.length; i++) {
         vRes[i] = fParams.get(vStart + i).getParamValue();
      }
      return vRes;
   }

   /**
    * @return liste des paramètres
    */
   public List<TfmParam> getParams() {
      // The live list, null when there are no params. Adding to it directly skips the sorted
      // insert that the lookups rely on.
      return fParams;
   }

   /**
    * Retourne les paramètres (dont le type de transformation) sous forme de Map.
    *
    * @return
    * @throws Exception
    */
   public Map<String, Object> getParamsAsMap() throws Exception {
      // Always has a "transform" entry, possibly with a null value.
      Map vMap = new HashMap((fParams != null ? fParams.size() : 0) + 1);
      vMap.put(PARAM_TRANSFORM, fTransformType);
      if (fParams != null) {
         int vNext;
         for (int i = 0; i < fParams.size(); i++) {
            TfmParam vPar = fParams.get(i);
            vNext = i + 1;
            while (vNext < fParams.size()) {
               TfmParam vParNext = fParams.get(vNext);
               if (!vPar.getParamKey().equals(vParNext.getParamKey())) {
                  break;
               }
               vNext++;
            }
            // Any key present more than once makes this throw.
            if (vNext - i > 1) throw new ScException("Méthode champs multivalués non implementée...");
            vMap.put(vPar.getParamKey(), vPar.getParamValue());
         }
      }
      return vMap;
   }

   /**
    * @return type de la transfornation
    */
   public String getTransformType() {
      return fTransformType;
   }

   /**
    * @return transformation précédente
    */
   public TfmParams getPreviousTransform() {
      return fPrevTransform;
   }

   /**
    * @return transformation suivante
    */
   public TfmParams getNextTransform() {
      return fNextTransform;
   }

   /**
    * @return dernière transformation de la chaine
    */
   public TfmParams getLastTransform() {
      TfmParams vTransform = this;
      while (vTransform.fNextTransform != null)
         vTransform = vTransform.fNextTransform;
      return vTransform;
   }

   /**
    * @param pTransform
    */
   public void setNextTransform(TfmParams pTransform) throws Exception {
      // pTransform must be non-null. Any following chain it carries is kept and checked for cycles
      // from this.
      fNextTransform = pTransform;
      pTransform.fPrevTransform = this;
      xControlCycle(this);
   }

   /**
    * @param pTransform
    */
   public void addNextTransformAtEnd(TfmParams pTransform) throws Exception {
      // Appends after the current last transform, then checks cycles from there.
      TfmParams vLastTransform = this;
      while (vLastTransform.fNextTransform != null) {
         vLastTransform = vLastTransform.fNextTransform;
      }
      vLastTransform.fNextTransform = pTransform;
      pTransform.fPrevTransform = vLastTransform;
      xControlCycle(vLastTransform);
   }

   /**
    * @return queryString depuis la première transformation jusqu'à celle-ci
    *         transform=...&amp;param=...&amp;transform=...
    */
   public String getQueryStringFromTop() {
      StringBuilder vBuf = new StringBuilder(256);
      getQueryStringBuilderFromTop(vBuf);
      return vBuf.toString();
   }

   /**
    * @return queryString depuis cette transformation jusqu'à la dernière
    *         transform=...&amp;param=...&amp;nextTransformParams
    */
   public String getQueryStringFromThis() {
      StringBuilder vBuf = new StringBuilder(256);
      getQueryStringBuilderFromThis(vBuf);
      return vBuf.toString();
   }

   /**
    * Ajoute la queryString à pBuf.
    *
    * @param pBuf
    */
   public void getQueryStringBuilderFromTop(StringBuilder pBuf) {
      // Recurses to the head first, so the output reads from the first transform up to this one.
      // Later transforms are left out.
      if (fPrevTransform != null) {
         fPrevTransform.getQueryStringBuilderFromTop(pBuf);
         pBuf.append('&');
      }
      // A null type is written as "transform=null" by StringBuilder. The type is not encoded.
      pBuf.append(PARAM_TRANSFORM_EQ);
      pBuf.append(fTransformType);
      if (fParams != null) {
         TfmParam vPar;
         for (int i = 0; i < fParams.size(); i++) {
            vPar = fParams.get(i);
            pBuf.append('&');
            pBuf.append(vPar.getQS());
         }
      }
   }

   /**
    * Ajoute la queryString à pBuf.
    * 
    * @param pBuf
    */
   public void getQueryStringBuilderFromThis(StringBuilder pBuf) {
      // Emits this transform, then every following one in order.
      pBuf.append(PARAM_TRANSFORM_EQ);
      pBuf.append(fTransformType);
      if (fParams != null) {
         TfmParam vPar;
         for (int i = 0; i < fParams.size(); i++) {
            vPar = fParams.get(i);
            pBuf.append('&');
            pBuf.append(vPar.getQS());
         }
      }
      if (fNextTransform != null) {
         pBuf.append('&');
         fNextTransform.getQueryStringBuilderFromThis(pBuf);
      }
   }

   // Accesseurs

   /**
    * Ajout d'un paramètre.
    *
    * @param pKey
    * @param pValue
    */
   public void putParam(String pKey, String pValue) {
      // "transform" replaces the type. Any other key is inserted in sorted order, and duplicates
      // are kept.
      if (pKey.equals(PARAM_TRANSFORM)) {
         fTransformType = pValue;
      }
      else {
         this.xAddParam(new TfmParam(pKey, pValue));
      }
   }

   // Overrides

   @Override
   public String toString() {
      // Covers the chain from the first transform to this one only.
      return getQueryStringFromTop();
   }

   // Méthodes protected

   protected void xAddParam(TfmParam pParam) {
      if (fParams == null) {
         fParams = new ArrayList<TfmParam>();
         fParams.add(pParam);
      }
      else {
         // fParams stays sorted by compareTo. For a match, the new param goes right after the
         // found one. Otherwise binarySearch returns -(insertion point)-1. Example: [a=1, b=2]
         // plus a=0 gives -1, so it is inserted at index 0.
         int vOffs = Collections.binarySearch(fParams, pParam);
         if (vOffs >= 0) {
            fParams.add(vOffs + 1, pParam);
         }
         else {
            fParams.add(-vOffs - 1, pParam);
         }
      }
   }
}
