package com.velvevo.s.co.transform;

import com.velvevo.s.fw.utils.HUrl;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Encapsule les paramètres d'une transformation (nom ancien de eu.velvevo.src.transform.TfmParams).
 * <p>
 * Une chaine de transformations s'écrit en queryString "transform=a&amp;p1=...&amp;transform=b&amp;p2=..." :
 * chaque "transform=" ouvre une nouvelle transformation, chainée après la précédente, et les paramètres qui
 * suivent lui sont attachés.
 * </p>
 */
public class HTransformParams {

  /** Clé du type de transformation. */
  public static final String PARAM_TRANSFORM = "transform";

  /**
   * Prefix that marks a part as the start of a new transformation.
   */
  protected static final String PARAM_TRANSFORM_EQ = PARAM_TRANSFORM + '=';

  /** Type de transformation. */
  protected String fTransformType = null;

  /** Paramètres, triés par clé puis valeur (les clés égales sont contigües). */
  protected ArrayList<XParam> fParams = null;

  /** Transformation précédente dans la chaine. */
  protected HTransformParams fPrevTransform = null;

  /** Transformation suivante dans la chaine. */
  protected HTransformParams fNextTransform = null;

  /**
   * Création d'une transformation d'un type donné, sans paramètre.
   */
  public static final HTransformParams hNewParamsTransformOfType(String pTransformType) {
    return new HTransformParams(pTransformType);
  }

  /**
   * Décode une queryString "transform=...&amp;param1=...&amp;transform=...".
   *
   * @param pEncoding encodage des valeurs (UTF-8 si null)
   * @return null si la queryString ne contient aucun "transform="
   */
  public static final HTransformParams hNewParamsTransformByQueryString(String pQueryString, String pEncoding) throws Exception {
    HTransformParams vRoot = new HTransformParams();
    xParseQs(vRoot, pQueryString, pEncoding);
    // Parameters without any "transform=" are discarded along with the root.
    if (vRoot.fTransformType == null) return null;
    return vRoot;
  }

  /**
   * Décode une queryString ; sans "transform=" en tête, la première transformation prend le type
   * pDefaultTransformType.
   */
  public static final HTransformParams hNewParamsTransformByQueryString(String pQueryString, String pEncoding, String pDefaultTransformType) throws Exception {
    HTransformParams vRoot = new HTransformParams();
    xParseQs(vRoot, pQueryString, pEncoding);
    // Parameters placed before the first "transform=" belong to the first transformation. If that
    // key appears later, it still names the first one rather than starting a second.
    if (vRoot.fTransformType == null) vRoot.fTransformType = pDefaultTransformType;
    return vRoot;
  }

  protected static void xParseQs(HTransformParams pRoot, String pQueryString, String pEncoding) throws Exception {
    if (pQueryString == null || pQueryString.length() == 0) return;
    HTransformParams vCurr = pRoot;
    char vFirst = pQueryString.charAt(0);
    // Only one leading '?' or '&' is skipped.
    int vOffsBegin = (vFirst == '?' || vFirst == '&') ? 1 : 0;
    while (vOffsBegin < pQueryString.length()) {
      int vOffsEnd = pQueryString.indexOf('&', vOffsBegin);
      if (vOffsEnd < 0) vOffsEnd = pQueryString.length();
      // Empty parts, as in "a&&b" or a trailing '&', are skipped.
      if (vOffsEnd > vOffsBegin) {
        String vPart = pQueryString.substring(vOffsBegin, vOffsEnd);
        if (vPart.startsWith(PARAM_TRANSFORM_EQ)) {
          // The first "transform=" names the current transformation. Each later one starts a new
          // link and becomes current.
          if (vCurr.fTransformType != null) {
            HTransformParams vNext = new HTransformParams();
            vCurr.hSetNextTransform(vNext);
            vCurr = vNext;
          }
          // The type is taken as written, without URL decoding.
          vCurr.fTransformType = vPart.substring(PARAM_TRANSFORM_EQ.length());
        } else {
          XParam vParam = new XParam();
          // Example: "p=a%20b" gives key "p" and value "a b".
          vParam.xSetQS(vPart, pEncoding);
          vCurr.xAddParam(vParam);
        }
      }
      vOffsBegin = vOffsEnd + 1;
    }
  }

  /**
   * Un paramètre : clé, valeur et sa forme encodée (UTF-8).
   */
  public static class XParam implements Comparable<XParam> {
    protected String fKey = null;

    protected String fValue = null;

    protected String fQueryString = null;

    public XParam() {
    }

    public XParam(String pKey, String pValue) {
      fKey = pKey;
      fValue = pValue;
    }

    protected void xSetQS(String pPart, String pEncoding) throws Exception {
      String vEncoding = (pEncoding != null) ? pEncoding : "UTF-8";
      int vOffs = pPart.indexOf('=');
      if (vOffs >= 0) {
        fKey = pPart.substring(0, vOffs);
        String vVal = pPart.substring(vOffs + 1);
        // Decoding happens only when '+' or '%' is present, so "a+b" becomes "a b" and "ab" is
        // kept as is.
        fValue = (vVal.indexOf('+') < 0 && vVal.indexOf('%') < 0) ? vVal : URLDecoder.decode(vVal, vEncoding);
      } else {
        // A part without '=' gives a key with a null value.
        fKey = pPart;
      }
      // The raw text serves as the encoded form only for UTF-8. Any other encoding is re-encoded
      // to UTF-8 later, in hGetQS.
      if (vEncoding.equalsIgnoreCase("UTF-8")) fQueryString = pPart;
    }

    public String hGetKey() {
      return fKey;
    }

    public String hGetValue() {
      return fValue;
    }

    public String hGetQS() {
      if (fQueryString == null) {
        try {
          // A null value writes the key alone, without '='.
          fQueryString = (fValue == null) ? fKey : fKey + '=' + HUrl.hEncodeParam(fValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
          throw new IllegalStateException(e); // UTF-8 est toujours disponible
        }
      }
      return fQueryString;
    }

    @Override
    public int compareTo(XParam pOther) {
      int vRes = fKey.compareTo(pOther.fKey);
      if (vRes != 0) return vRes;
      // Reference equality also covers two null values.
      if (fValue == pOther.fValue) return 0;
      if (fValue == null) return -1;
      if (pOther.fValue == null) return 1;
      return fValue.compareTo(pOther.fValue);
    }
  }

  protected HTransformParams() {
  }

  protected HTransformParams(String pTransformType) {
    fTransformType = pTransformType;
  }

  /**
   * Copie de cette transformation seule (sans la suivante).
   */
  public HTransformParams hClone() throws Exception {
    return hClone(false);
  }

  /**
   * Copie de cette transformation ; pDeep copie aussi les transformations suivantes.
   * La copie n'a pas de transformation précédente.
   */
  public HTransformParams hClone(boolean pDeep) throws Exception {
    HTransformParams vClone = new HTransformParams(fTransformType);
    // The list is copied, but the XParam objects are shared with the original.
    if (fParams != null) vClone.fParams = new ArrayList<XParam>(fParams);
    if (pDeep && fNextTransform != null) vClone.hSetNextTransform(fNextTransform.hClone(true));
    return vClone;
  }

  /**
   * @return type de la transformation
   */
  public String hGetTransformType() {
    return fTransformType;
  }

  /**
   * @return la (première) valeur du paramètre, le type pour "transform", null si absent
   */
  public String hGetValueParam(String pKey) {
    // Parameters are sorted by value, so for a repeated key this returns the smallest value, not
    // the first one added. Example: "p=b&p=a" gives "a".
    if (pKey == null) return null;
    if (pKey.equals(PARAM_TRANSFORM)) return fTransformType;
    if (fParams == null) return null;
    for (int i = 0; i < fParams.size(); i++) {
      XParam vPar = fParams.get(i);
      if (vPar.fKey.equals(pKey)) return vPar.fValue;
    }
    return null;
  }

  /**
   * Ajoute un paramètre ("transform" remplace le type).
   */
  public void hPut(String pKey, String pValue) {
    if (pKey.equals(PARAM_TRANSFORM)) {
      fTransformType = pValue;
    } else {
      xAddParam(new XParam(pKey, pValue));
    }
  }

  /**
   * @return les paramètres de cette transformation (dont "transform") ; pour une clé répétée, la dernière valeur
   */
  public Map<String, String> hGetMap() {
    // For a repeated key the last one in sorted order wins. Example: "p=b&p=a" gives "b".
    Map<String, String> vMap = new HashMap<String, String>();
    vMap.put(PARAM_TRANSFORM, fTransformType);
    if (fParams != null) {
      for (int i = 0; i < fParams.size(); i++) {
        XParam vPar = fParams.get(i);
        vMap.put(vPar.fKey, vPar.fValue);
      }
    }
    return vMap;
  }

  public HTransformParams hGetPreviousTransform() {
    return fPrevTransform;
  }

  public HTransformParams hGetNextTransform() {
    return fNextTransform;
  }

  /**
   * @return dernière transformation de la chaine
   */
  public HTransformParams hGetLastTransform() {
    HTransformParams vTransform = this;
    while (vTransform.fNextTransform != null) vTransform = vTransform.fNextTransform;
    return vTransform;
  }

  /**
   * pTransform must not be null. Its previous link is set to this one.
   */
  public void hSetNextTransform(HTransformParams pTransform) throws Exception {
    fNextTransform = pTransform;
    pTransform.fPrevTransform = this;
    // Throws and unlinks pTransform if the chain now runs past 100 links.
    xControlCycle(this);
  }

  /**
   * Ajoute pTransform (et ses suivantes) à la fin de la chaine.
   */
  public void hAddNextTransformAtEnd(HTransformParams pTransform) throws Exception {
    HTransformParams vLast = hGetLastTransform();
    vLast.fNextTransform = pTransform;
    // The appended chain is attached after the current last link, and the cycle check starts from
    // that link.
    pTransform.fPrevTransform = vLast;
    xControlCycle(vLast);
  }

  /**
   * @return queryString depuis la première transformation jusqu'à celle-ci
   */
  public String hGetQueryStringFromTop() {
    StringBuilder vBuf = new StringBuilder(256);
    xWriteFromTop(vBuf);
    return vBuf.toString();
  }

  /**
   * @return queryString depuis cette transformation jusqu'à la dernière
   */
  public String hGetQueryStringFromThis() {
    StringBuilder vBuf = new StringBuilder(256);
    HTransformParams vTransform = this;
    while (vTransform != null) {
      if (vTransform != this) vBuf.append('&');
      vTransform.xWriteThis(vBuf);
      vTransform = vTransform.fNextTransform;
    }
    return vBuf.toString();
  }

  @Override
  public String toString() {
    return hGetQueryStringFromTop();
  }

  protected void xWriteFromTop(StringBuilder pBuf) {
    if (fPrevTransform != null) {
      // Recursion writes the earliest transformation first, then the ones after it.
      fPrevTransform.xWriteFromTop(pBuf);
      pBuf.append('&');
    }
    xWriteThis(pBuf);
  }

  protected void xWriteThis(StringBuilder pBuf) {
    pBuf.append(PARAM_TRANSFORM_EQ).append(fTransformType);
    if (fParams != null) {
      for (int i = 0; i < fParams.size(); i++) {
        // Parameters come out in sorted order. Example: "transform=x&b=1&a=2" is written as
        // "transform=x&a=2&b=1".
        pBuf.append('&').append(fParams.get(i).hGetQS());
      }
    }
  }

  protected void xAddParam(XParam pParam) {
    if (fParams == null) fParams = new ArrayList<XParam>();
    int vOffs = Collections.binarySearch(fParams, pParam);
    // Equal parameters are inserted after the existing ones, so the list stays sorted and
    // duplicates are kept.
    fParams.add(vOffs >= 0 ? vOffs + 1 : -vOffs - 1, pParam);
  }

  /**
   * Refuse une chaine de plus de 100 transformations (boucle) : le dernier lien ajouté est coupé.
   */
  protected static void xControlCycle(HTransformParams pTransform) throws Exception {
    // Counts the links after pTransform. More than 100 is taken as a loop, so even a genuine chain
    // that long is refused. Only the link from pTransform is cut.
    HTransformParams vNext = pTransform.fNextTransform;
    int i = 0;
    while (vNext != null) {
      if (++i > 100) {
        pTransform.fNextTransform.fPrevTransform = null;
        pTransform.fNextTransform = null;
        throw new Exception("L'ajout de cette transformation aurait entrainé une boucle infinie.");
      }
      vNext = vNext.fNextTransform;
    }
  }
}
