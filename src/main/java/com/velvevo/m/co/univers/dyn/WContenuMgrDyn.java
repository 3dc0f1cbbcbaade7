package com.velvevo.m.co.univers.dyn;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.HUpdates;
import com.velvevo.m.co.univers.IWContenuMgr;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Transformer;

import org.w3c.dom.Element;

/**
 * Gestionnaire de contenu "dynamique" (tag contenumgr type="...HContenuMgrDynLoader") : les types de
 * composants sont compilés depuis des jeux de feuilles (HJeuFc, dossier &lt;jeuFc&gt;/fc de l'espace des
 * sources), les composants depuis des jeux de contenus (HJeuCo) ; une prescription (WPrescription) est
 * déclarée par un fichier de l'espace des sources dont l'uri est son id (balise prescription : jeuFc,
 * jeuCo, compRoot). Rien n'est publié : les composants sont lus dans l'espace des sources.
 */
public class WContenuMgrDyn implements IWContenuMgr {

  /**
   * This is set by wInitBegin. Every lookup below dereferences it, so they must not run before
   * that.
   */
  protected IWUnivers fUnivers = null;

  /** Dossier des ressources de l'univers ({re_un}) : HContenuMgrDynLoader.REUN_ROOT ou REUN_FIRSTFOLDERFC. */
  protected String fTypeReUn = HContenuMgrDynLoader.REUN_ROOT;

  /**
   * Each limit is returned by the matching hGetMaxSizeDonneeInMem overload, whatever the argument.
   * The service limit is 2 * 1024 = 2048.
   */
  protected int fMaxSizeInMemComp = 1000000;

  protected int fMaxSizeInMemCompType = 1000000;

  protected int fMaxSizeInMemService = 2 * 1024;

  /** Jeux de feuilles par uri. */
  protected Map fJeuxFc = new HashMap();

  /** Prescriptions chargées, par id. */
  protected Map fPrescriptions = new HashMap();

  /**
   * Le jeu de contenus pUriJeuCo compilé avec le jeu de feuilles pUriJeuFc.
   */
  public HJeuCo wGetJeuCo(String pUriJeuFc, String pUriJeuCo) throws Exception {
    HJeuFc vJeuFc;
    // The map lock covers only lookup and creation, so one HJeuFc exists per URI while hGetJeuCo
    // runs outside the lock.
    synchronized (fJeuxFc) {
      vJeuFc = (HJeuFc) fJeuxFc.get(pUriJeuFc);
      if (vJeuFc == null) {
        vJeuFc = new HJeuFc(this, pUriJeuFc);
        fJeuxFc.put(pUriJeuFc, vJeuFc);
      }
    }
    return vJeuFc.hGetJeuCo(pUriJeuCo);
  }

  public void hCheckUpdate(HUpdates pUpdates) throws Exception {
    Object[] vPrescs;
    // The snapshot is taken under the same lock as hGetPrescription. The checks run unlocked, and
    // prescriptions added meanwhile wait for the next check.
    synchronized (this) {
      vPrescs = fPrescriptions.values().toArray();
    }
    for (int i = 0; i < vPrescs.length; i++)
      ((IWPrescription) vPrescs[i]).hCheckUpdate(pUpdates);
  }

  /**
   * La prescription déclarée par le fichier d'uri pID de l'espace des sources, chargée au premier
   * appel ; null s'il n'existe pas.
   */
  public synchronized IWPrescription hGetPrescription(String pID) throws Exception {
    if (pID == null || pID.length() == 0) return null;
    WPrescription vResult = (WPrescription) fPrescriptions.get(pID);
    if (vResult == null) {
      IHSource vDecl = fUnivers.hGetEspaceSources().hFindSource(pID);
      // A missing declaration, or one with a status of 0 or less, is not cached, so the next call
      // looks again.
      if (vDecl == null || vDecl.hGetStatus() <= 0) return null;
      vResult = new WPrescription(this, pID, vDecl);
      // wInit runs before caching, so a prescription whose init throws is not stored.
      vResult.wInit();
      fPrescriptions.put(pID, vResult);
    }
    return vResult;
  }

  /**
   * Référence "principal/associé/..." (indices entre crochets ignorés).
   */
  public IWComposant hGetComposantParRef(IWPrescription pPrescription, String pRef) throws Exception {
    // For example, "a[2]//b" gives "a", "" and "b". The empty segment is skipped, "a" is looked up
    // among principal components, and "b" among its associated ones.
    String[] vSegs = pRef.split("/");
    IWComposant vResult = null;
    for (int i = 0; i < vSegs.length; i++) {
      String vCode = vSegs[i];
      int vIdx = vCode.indexOf('[');
      if (vIdx >= 0) vCode = vCode.substring(0, vIdx);
      if (vCode.length() == 0) continue;
      vResult = vResult == null ? hGetComposantPrincParCode(pPrescription, vCode) : vResult.hGetCompAssoc(vCode);
      if (vResult == null) return null;
    }
    return vResult;
  }

  public IWComposant hGetComposantPrincParCode(IWPrescription pPrescription, String pCode) throws Exception {
    // This is a linear search by exact code, and null components yield null.
    IWComposant[] vComps = ((WPrescription) pPrescription).fComps;
    if (vComps != null) for (int i = 0; i < vComps.length; i++) {
      if (vComps[i].hGetCode().equals(pCode)) return vComps[i];
    }
    return null;
  }

  /**
   * L'urn d'un type principal est l'uri de sa feuille (XFcSaxHandler) ; celle d'un type associé y
   * ajoute "/code" par niveau.
   */
  public IHComposantType hGetComposantTypeParUrn(String pUrn) throws Exception {
    // This is a snapshot taken under the map lock. hGetComposantTypes(false) compiles only on a
    // set's first use.
    Object[] vJeux;
    synchronized (fJeuxFc) {
      vJeux = fJeuxFc.values().toArray();
    }
    for (int i = 0; i < vJeux.length; i++) {
      IHComposantType[] vTypes = ((HJeuFc) vJeux[i]).hGetComposantTypes(false);
      for (int j = 0; j < vTypes.length; j++) {
        String vUrn = vTypes[j].hGetUrn();
        if (pUrn.equals(vUrn)) return vTypes[j];
        // pUrn is longer than vUrn here, so charAt is in range. The '/' test stops "/f/a.xml" from
        // matching "/f/a.xmlz".
        if (pUrn.startsWith(vUrn) && pUrn.charAt(vUrn.length()) == '/') {
          IHComposantType vType = vTypes[j];
          String[] vSegs = pUrn.substring(vUrn.length() + 1).split("/");
          // This walks one child per segment. It falls through to the other types when a segment
          // has no child.
          for (int k = 0; k < vSegs.length && vType != null; k++)
            vType = vType.hGetCompTypeChild(vSegs[k]);
          if (vType != null) return vType;
        }
      }
    }
    return null;
  }

  public int hGetMaxSizeDonneeInMem(IHComposantType pCompType) {
    return fMaxSizeInMemCompType;
  }

  public int hGetMaxSizeDonneeInMem(IWComposant pComposant) {
    return fMaxSizeInMemComp;
  }

  public int hGetMaxSizeDonneeInMem(IWService pService) {
    return fMaxSizeInMemService;
  }

  public boolean hIsComposantsSerializable(IWComposant pComposant) {
    return true;
  }

  public boolean hIsComposantsSerializable(IHComposantType pCompType) {
    return true;
  }

  public String hGetIdSrcFromUri(String pUri, Object pContext) throws Exception {
    int vIdx = pUri.lastIndexOf('/');
    // "/d/a.xml" gives "a.xml". A slash only at index 0 returns the whole URI, so "/a" stays "/a".
    return vIdx > 0 ? pUri.substring(vIdx + 1) : pUri;
  }

  /**
   * Résout les alias {re_un} (ressources de l'univers), {re_fo} / {re_fc} (formulaire et feuille du
   * type de composant du contexte) et {re_co} (ressources du composant du contexte) en dossiers de
   * l'espace des sources.
   */
  public String hResolveUrl(String pUrl, Object pContext) throws Exception {
    String vResult = pUrl;
    int vOffs = vResult.indexOf("{re_");
    // An alias is exactly seven characters: "{re_", two letters and "}".
    while (vOffs >= 0 && vResult.length() >= vOffs + 7) {
      if (vResult.charAt(vOffs + 6) != '}') {
        vOffs = vResult.indexOf("{re_", vOffs + 4);
        continue;
      }
      String vBase = xGetBase(vResult.substring(vOffs + 4, vOffs + 6), pContext);
      if (vBase == null) {
        // An unknown code is left in place, and scanning resumes past it.
        vOffs = vResult.indexOf("{re_", vOffs + 7);
        continue;
      }
      StringBuilder vBuf = new StringBuilder(vResult.length() + vBase.length());
      vBuf.append(vResult, 0, vOffs).append(vBase);
      // For example, "{re_co}i.png" with base "/d/a/" gives "/d/a/i.png". A base without a
      // trailing slash gets one.
      if (!vBase.endsWith("/")) vBuf.append('/');
      if (vResult.length() > vOffs + 7) vBuf.append(vResult.substring(vOffs + 7));
      vResult = vBuf.toString();
      // Scanning resumes after the inserted base, so the base itself is never rescanned.
      vOffs = vResult.indexOf("{re_", vOffs + vBase.length());
    }
    return vResult;
  }

  protected String xGetBase(String pCode, Object pContext) throws Exception {
    // The context may be an agent, a component or a component type. Any other context gives no
    // type and no component.
    IWComposant vComp = pContext instanceof IWAgent ? ((IWAgent) pContext).hGetComposant() : pContext instanceof IWComposant ? (IWComposant) pContext : null;
    IHComposantType vType = vComp != null ? vComp.hGetComposantType() : pContext instanceof IHComposantType ? (IHComposantType) pContext : null;
    XInfoCompType vInfoType = vType != null ? (XInfoCompType) vType.wGetContenuMgrInfo() : null;
    if ("un".equals(pCode)) {
      if (HContenuMgrDynLoader.REUN_FIRSTFOLDERFC.equals(fTypeReUn) && vInfoType != null && vInfoType.fUrlSourceReFc != null) {
        // Premier dossier de l'uri de la feuille : "/a/fc/x" donne "/a".
        String vUri = vInfoType.fUrlSourceReFc;
        int vEnd = vUri.indexOf('/', 1);
        return vEnd > 0 ? vUri.substring(0, vEnd) : vUri;
      }
      // This is also the result in first-folder mode when the type has no sheet folder.
      return "/";
    }
    if ("fo".equals(pCode) || "fc".equals(pCode)) {
      if (vInfoType == null) throw HLogMgr.hNewException("L'alias {re_" + pCode + "} ne peut être utilisé dans le contexte : " + pContext);
      return "fo".equals(pCode) ? vInfoType.fUrlSourceReFo : vInfoType.fUrlSourceReFc;
    }
    if ("co".equals(pCode)) {
      if (vComp == null) throw HLogMgr.hNewException("L'alias {re_co} ne peut être utilisé dans le contexte : " + pContext);
      return ((XInfoComp) vComp.wGetContenuMgrInfo()).fUrlSourceReCo;
    }
    return null;
  }

  /**
   * Rien n'est publié par ce gestionnaire : aucun alias public n'est déclaré.
   */
  public void hSetAliasPublic(Transformer pTransformer, Object pContext) throws Exception {
  }

  public void hInitComposantPrinc(IWComposant pComposantPrinc, Element pNodeRoot, IHSource pDocSource, Object pContextContenuMgr) throws Exception {
    XInfoComp vInfo = new XInfoComp();
    vInfo.fSourceCo = pDocSource;
    // Les ressources du composant : le dossier du document source sans son extension.
    String vUri = pDocSource.hGetUri();
    int vPoint = vUri.lastIndexOf('.');
    // "/d/a.xml" gives "/d/a/". When the last dot comes before the last slash, as in "/d.x/a", the
    // URI is kept as is.
    vInfo.fUrlSourceReCo = vPoint > vUri.lastIndexOf('/') ? vUri.substring(0, vPoint).concat("/") : vUri;
    pComposantPrinc.wSetContenuMgrInfo(vInfo);
  }

  /**
   * Le composant principal créé rejoint le jeu de contenus en cours de compilation (le contexte).
   */
  public void hInitComposantPrincEnd(IWComposant pComposantPrinc, Element pNodeRoot, IHSource pDocSource, Object pContextContenuMgr) throws Exception {
    // Only a compilation run by an HJeuCo collects the component. Other contexts do nothing here.
    if (pContextContenuMgr instanceof HJeuCo) ((HJeuCo) pContextContenuMgr).wAddComposant(pComposantPrinc);
  }

  /**
   * Un composant associé partage les informations (source, ressources) de son composant père.
   */
  public void hInitComposantAssoc(IWComposant pComposantAssoc, Element pNodeRoot, IHSource pDocSource) throws Exception {
    // The same info object is shared, so the father's source and resource folders apply.
    pComposantAssoc.wSetContenuMgrInfo(pComposantAssoc.hGetComposantPere().wGetContenuMgrInfo());
  }

  public void hInitComposantAssocEnd(IWComposant pComposantAssoc, Element pNodeRoot, IHSource pDocSource) throws Exception {
  }

  public void hInitServicePrecsription(IWPrescription pPrecsription, IWService pService) throws Exception {
    // For example, prescription "p" and service "s" give "/se/p/s/".
    pService.wSetUrlPublication("/se/" + pPrecsription.hGetID() + "/" + pService.hGetCode() + "/");
  }

  public void hInitServiceUnivers(IWService pService) throws Exception {
    pService.wSetUrlPublication("/se/" + pService.hGetCode() + "/");
  }

  public synchronized boolean hRemovePrescription(IWPrescription pPrescr) throws Exception {
    if (fUnivers.hGetInstancesMgr() != null) fUnivers.hGetInstancesMgr().hDeleteInstanceDefByPrescr(pPrescr.hGetID());
    return fPrescriptions.remove(pPrescr.hGetID()) != null;
  }

  public synchronized boolean hUnloadPrescription(IWPrescription pPrescr) throws Exception {
    if (fUnivers.hGetInstancesMgr() != null) fUnivers.hGetInstancesMgr().hPurgeInstanceByPrescr(pPrescr.hGetID());
    return fPrescriptions.remove(pPrescr.hGetID()) != null;
  }

  public void wInitBegin(IWUnivers pUnivers) throws Exception {
    fUnivers = pUnivers;
  }

  public void wInitEnd(IWUnivers pUnivers) throws Exception {
  }

  public synchronized void wRemoveUnivers() throws Exception {
    fPrescriptions.clear();
    // The lock order is this, then fJeuxFc. wGetJeuCo takes only fJeuxFc.
    synchronized (fJeuxFc) {
      fJeuxFc.clear();
    }
  }

  public synchronized void wUnloadUnivers() throws Exception {
    fPrescriptions.clear();
    synchronized (fJeuxFc) {
      fJeuxFc.clear();
    }
  }

  public String toString() {
    return "<contenumgr type=\"dyn\" univers=\"" + (fUnivers != null ? fUnivers.hGetCode() : null) + "\"/>";
  }
}
