package com.velvevo.m.co.univers.dyn;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.fw.chrono.HChrono;
import com.velvevo.s.fw.chrono.HChronoMgr;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Il s'agit d'un éspace de noms (un folder) dans lequel se trouvent des sources de contenus (des
 * fichiers xml). Ces contenus font référence à des ressources de ce même éspace.<br>
 * Le contenu de cet éspace (les composants créés à partir de la compilation des sources) va être
 * calculé en fonction des mises à jour de sources.<br>
 * C'est un peu une forme de cache ou de memoire temporaire.<br>
 *
 */
public class HJeuCo {
  public static HTrace sTrace = HTraceMgr.hRegister(HJeuCo.class.getName(), "Trace la compilation des composants.");
  public static HChrono sChrono = HChronoMgr.hRegister(HJeuCo.class);

  /**
   * One filter shared by every instance, so hSetExtensions changes it for all of them.
   */
  public static XFilter sFilter = new XFilter();
  protected static ArrayList sPoolDomParsers = new ArrayList();
  public static void hSetExtensions(String vExts){
    // The comma-separated list replaces the default ".xml". Tokens are not trimmed, so " .xml"
    // will not match. An empty string accepts no file at all.
    StringTokenizer vSt = new StringTokenizer(vExts,",");
    sFilter.fList.clear();
    while(vSt.hasMoreTokens())
      sFilter.fList.add(vSt.nextToken());
  }

  protected HJeuFc fJeuFc = null;
  protected String fUriCo = null;
  protected IHComposantType[] fCurrentCompTypes = null;
  protected List fCurrentComp = null; // Liste des composants Triés
  protected List fNewComp = null; // la liste en cours d'elaboration
  protected long fLastUsed = 0;


  protected static Comparator sComparartorComp = new Comparator() {
    public int compare(Object pObj1, Object pObj2) {
      // On trie les composants par rapport à leur code. Ca se tient... c'est imbouffable autrement.
      return ((IWComposant) pObj1).hGetCode().compareTo(((IWComposant) pObj2).hGetCode());
    }
  };

  /** pJeuFc : le jeu de fonctions qui gere de jeu de contenus
   *  pUriCo : l'uri de l'éspace de sources à exploiter
   */
  public HJeuCo(HJeuFc pJeuFc, String pUriCo) {
    fJeuFc = pJeuFc;
    fUriCo = pUriCo;
  }

  /** Retourne les composants associés aux sources du dossier de ce jeu.
   *  Si les composants existent déjà, le résultat est immédiat, sinon le calcul est effectué.*/
  public synchronized IWComposant[] hGetComposants(boolean pCheckUpdates) throws Exception {
    // This is stamped on every call, including calls served from the cached list.
    fLastUsed = System.currentTimeMillis();

    // C'est parti
      if (pCheckUpdates || fCurrentComp == null) {
      //---------------------------------------------------------
      // Compilation des contenus du dossier
      //---------------------------------------------------------
      // On recupere le dossier des sources de contenu
      IHSource vFolderCo =fJeuFc.fContenuMgr.fUnivers.hGetEspaceSources().hFindSource(fUriCo);
      // The folder is refreshed before the hIsUpdated checks below, so those checks see the
      // current state.
      vFolderCo.hRefresh();
      // On regarde la liste des types de composants reconnus par le jeu de fonctions et on la compare à la liste réellement utilisée
      // (csequences d'abonnements)
      IHComposantType[] vNewCompTypes = fJeuFc.hGetComposantTypes(true);
      if(sChrono != null)
        sChrono.hBegin();
      // le boolean[] vNotApplyToAllContents indique, pour chaque type de composant,
      // s'il doit etre appliqué à tous les contenus.
      // un composant peut etre reconstruit (ou créé) à partir d'un source chaque fois
      // qu'une des sources changent (CompType.hCreateComposantPrinc() => doit etre appelée chaque source à recompiler).
      // mais dans certains cas (modification d'un abonnement), pour les types de composants différents ou absents
      // il ne faut pas appeler hCreateComposantPrinc pour tous les contenus.
      // cette methode de composant type n'est donc appelée que pour les nouveaux contenus ou ceux qui ont été mis à jour
      // en revanche pour les compTypes restés inchangés, ça ne change rien si on l'appelle sur tous.
      boolean vNotApplyToAllContents[] = new boolean[vNewCompTypes.length];
      // On cherche les nouveaux types de composants et les anciens qui ont été remplacés
      IHComposantType[] vCompTypesReplaced = (fCurrentCompTypes != null ? new IHComposantType[fCurrentCompTypes.length] : null);

      List vListSourcesCo = vFolderCo.hFindElemByPath(fUriCo).hGetNameChilds(0, sFilter);
      fNewComp = new ArrayList(vListSourcesCo.size() + 10);

      if (fCurrentCompTypes != null) {
        // On va verifier pour chaque anciens types de composants correspond à ceux de la nouvelle structure
        for (int i = 0; i < vNewCompTypes.length; i++) {
          IHComposantType vNewCompType = vNewCompTypes[i];
          String vCodeNewCompType = vNewCompTypes[i].hGetCode();
          for(int j=0; j< fCurrentCompTypes.length; j++) {
            if (fCurrentCompTypes[j].hGetCode().equals(vCodeNewCompType)) {
              vCompTypesReplaced[j] = vNewCompType;
              IHComposantType vOldCompType = fCurrentCompTypes[j]; 
              // Either the same instance or equal definition roots means unchanged contents need
              // not be rebuilt for this type.
              if(vOldCompType == vNewCompType || vOldCompType.wEqualsDefRoots(vNewCompType)){
                vNotApplyToAllContents[i] = true;
              }
              break;
            }
          }
        }
      }
      // This is true if any type is new or changed. On the first pass every flag is false, but
      // then all sources count as new anyway.
      boolean vNeedApplyToAllContents = false;
      for (int i = 0; i < vNotApplyToAllContents.length; i++) {
        if(! vNotApplyToAllContents[i]){
          vNeedApplyToAllContents = true;
          break;
        }          
      }
      
      for (int i = 0; i < vListSourcesCo.size(); i++) {
        Document vDoc = null;
        String vNameCo = (String) vListSourcesCo.get(i);
        // A source URI is folder + '/' + name, e.g. "co" and "a.xml" give 8. Matching length plus
        // suffix finds the source without building the string.
        int vLengthUriCo = fUriCo.length() + vNameCo.length() + 1;// uri source => uriFolder + '/' + nomSource
        boolean vSourceNewOrUpdated =  true;
        IHSource vSourceCo = null;
        boolean vResUpdated = false;
        int vNewCompSize = fNewComp.size();
        if(fCurrentComp != null){
          for (int j = 0; j < fCurrentComp.size(); j++) {
            IWComposant vComp = (IWComposant) fCurrentComp.get(j);
            XInfoComp vOldInfo = (XInfoComp) vComp.wGetContenuMgrInfo();
            IHSource vSource = vOldInfo.fSourceCo;
            if (vSource.hGetUri().length() == vLengthUriCo && vSource.hGetUri().endsWith(vNameCo)) {
              vSourceCo = vSource;
              // -1 means unchanged. A change in any resource the component used also counts as an
              // update.
              boolean vUpdated = vSource.hIsUpdated()!=-1;  
              if(!vUpdated){
                if(vOldInfo.fSourceResUsed != null){
                  for(int k=0; k<vOldInfo.fSourceResUsed.size(); k++){
                    IHSource vRes = (IHSource)vOldInfo.fSourceResUsed.get(k);
                    vUpdated = vRes.hIsUpdated()!=-1;
                    if(vUpdated)
                      break;
                  }
                }
                if(vUpdated)
                  vResUpdated = true;
                if(!vUpdated){
                  IHComposantType vCompTypeOfComp = vComp.hGetComposantType();
                  // fCurrentCompTypes is non-null here, because fCurrentComp and it are assigned
                  // together at the end of a pass.
                  for(int k=0; k<fCurrentCompTypes.length; k++){
                    if(vCompTypeOfComp == fCurrentCompTypes[k]){
                      // The same type instance reuses the component as is. A replacing type with
                      // equal roots rebuilds it from the unchanged source. Dropped or changed
                      // types are left to the branch at the end of the loop.
                      if (vCompTypesReplaced[k] == vCompTypeOfComp){
                        fNewComp.add(vComp);
                      }else if(vCompTypesReplaced[k] != null && vCompTypesReplaced[k].wEqualsDefRoots(vCompTypeOfComp)){
                        // This parses only if vDoc is still null, so a source is read at most once
                        // per iteration.
                        vDoc = xGetDocument(vDoc, vSource);
                        vCompTypesReplaced[k].hCreateComposantPrinc(vDoc, vSource, this);
                      }
                      vSourceNewOrUpdated = false;
                      break;
                    }
                  }
                }
              }
            }
          }
        }
        if(vResUpdated){
          fNewComp.subList(vNewCompSize, fNewComp.size()).clear();
          vSourceNewOrUpdated = true;
        }
        // New or updated sources, or sources with no matching component, are compiled with every
        // type. Their components arrive through wAddComposant.
        if (vSourceNewOrUpdated){
          // On compile l'objet source !
          if(vSourceCo == null){ // ok le test est un peu louche !
            vSourceCo = fJeuFc.fContenuMgr.fUnivers.hGetEspaceSources().hFindSource(
                  new StringBuffer(fUriCo.length()+1+vNameCo.length())
                  .append(fUriCo).append('/').append(vNameCo).toString());
          }
          vDoc = xGetDocument(vDoc, vSourceCo);
          if (vDoc != null) {
            for (int j = 0; j < vNewCompTypes.length; j++) {
              vNewCompTypes[j].hCreateComposantPrinc(vDoc, vSourceCo, this);
            }
          } else {
            HLogMgr.hPublishException("La lecture du contenu "+vSourceCo+" a échouée.");
          }
        }else if(vNeedApplyToAllContents) {
          vDoc = xGetDocument(vDoc, vSourceCo);
          for (int j = 0; j < vNewCompTypes.length; j++) {
            if(! vNotApplyToAllContents[j])
              vNewCompTypes[j].hCreateComposantPrinc(vDoc, vSourceCo, this);
          }
        }
      }
      
      // The published list is always sorted by component code.
      Collections.sort(fNewComp, sComparartorComp);
      fCurrentCompTypes = vNewCompTypes;
      fCurrentComp = fNewComp;
      fNewComp = null;
    }
    
    // Production du catalogue d'accès aux méthodes des composants
    IWComposant[] vRes = new IWComposant[fCurrentComp.size()];
    fCurrentComp.toArray(vRes);
    if(sTrace.hIsActive())    sTrace.hPublishDebug("Fin de la compilation des contenus.");
    if(sChrono != null)
      sChrono.hEnd();
    return vRes;
  }

  /** Estimation grossière de la mémoire occupée par les composants de ce jeu. */
  public long hEvalMemory() {
    long vResult = 0;
    if (fCurrentComp != null) {
      // This is a flat guess of 80000 per component, e.g. 10 components give 800000.
      vResult = fCurrentComp.size() * 80000;
    }
    return vResult;
  }

  /** Est appelée durant la compilation des sources pour un de leur composant créé.
   * cet appel permet de simplifier le remplissage des structures de données. */ 
  public void wAddComposant(IWComposant pComposant) {
    // fNewComp is non-null only while hGetComposants is compiling, so this is meant for the
    // hCreateComposantPrinc callbacks that receive this set.
    fNewComp.add(pComposant);
  }

  /**
   * This returns pDoc untouched when it is non-null. It returns null when the source gives no
   * stream. On a parse error, the stream is closed and the exception is rethrown with a message.
   */
  protected Document xGetDocument(Document pDoc, IHSource pSource) throws Exception {
    Document vDoc = pDoc;
    if (vDoc == null) {
      if(sTrace.hIsActive()) sTrace.hPublishDebug("Compilation du contenu : "+pSource);
      // Initialisation du parser
      DOMParser vParser = xGetDomParser();
      InputSource vSaxSource = new InputSource();
      InputStream vReader = pSource.hGetInputStream();
      if (vReader != null) {
        try {
          // Entities are resolved through the source itself.
          vParser.setEntityResolver(pSource);
          vSaxSource.setByteStream(vReader);
          vSaxSource.setSystemId(pSource.hGetSystemId());
          vParser.parse(vSaxSource);
          vDoc = vParser.getDocument();
          vReader.close();
        } catch (Exception ex) {
          if(vReader!=null)
            vReader.close();
          xFreeDomParser( vParser);
          throw (Exception) HLogMgr.hAddMessage(ex, "Le parsing du fichier " + pSource +" de l'espace source a échoué.");
        }
      }
      xFreeDomParser(vParser);
    }

    return vDoc;
  }

  /** Retourne un nouveau parser DOM non validant. */
  protected static final DOMParser xGetDomParser() throws Exception {
    DOMParser vResult = new DOMParser();
    vResult.setFeature("http://xml.org/sax/features/validation", false);
    vResult.setFeature("http://xml.org/sax/features/namespaces", true);
    // No external DTD is loaded and node expansion is not deferred, so the full DOM is built at
    // parse time.
    vResult.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    vResult.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
    vResult.setFeature("http://apache.org/xml/features/validation/schema", false);
    return vResult;
  }
  protected static final void xFreeDomParser(DOMParser pReader) {
  }

  /** Retourne une représentation textuelle de ce jeu. */
  public String toString() {
    return new StringBuffer()
      .append("<jeuCo uriCo=\"").append(fUriCo).append("\" uriFc=\"").append(fJeuFc.fUriJeuFc).append("\"/>").toString();
  }

  public static class XFilter implements IHSourceFilterName {
    protected List fList = new ArrayList();
    
    public XFilter(){
      fList.add(".xml");
    }
    public boolean hIsAccepted(IHSourceElem pParent, String pChildName) throws Exception {
      String vExt;
      for(int i=0; i<fList.size(); i++){
        vExt = (String)fList.get(i);
        // This is a case-insensitive suffix test, so "A.XML" matches ".xml". When the extension is
        // longer than the name, the offset is negative and it does not match.
        if(pChildName.regionMatches(true, pChildName.length()-vExt.length(), vExt, 0, vExt.length()))
          return true;
      }
      return false;
    }
  }


}
