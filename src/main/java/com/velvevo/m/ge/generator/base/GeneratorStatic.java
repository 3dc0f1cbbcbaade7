package com.velvevo.m.ge.generator.base;

import com.velvevo.m.ge.agent.IAgtDialogPage;
import com.velvevo.m.ge.generator.DestLockMgr;
import com.velvevo.m.ge.generator.IGeneratorStatic;
import com.velvevo.m.ge.generator.IPage;
import com.velvevo.m.ge.generator.ITemplatePage;
import com.velvevo.m.ge.generator.IXxxUri;
import com.velvevo.s.fw.utils.HUrl;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Base des générateurs statiques : toutes les pages d'une publication sont produites dans un dossier de
 * destination (fDestRoot) à partir des ressources de publication (fPubRoot).
 * <p>
 * La destination est verrouillée en écriture (DestLockMgr) de initDestination à closeDestination. Les pages sont
 * identifiées par l'identité que leur template construit (une page n'est produite qu'une fois) ; publishPage les met
 * en attente et wTreatStackPages les produit, par étape de template croissante puis dans l'ordre de publication.
 * </p>
 * Espaces des chemins (resolveXxxPath) : "pub:chemin" (relatif à fPubRoot), "dest:chemin" (relatif à fDestRoot),
 * "skin:chemin" (relatif à l'habillage, à défaut à fPubRoot), sinon chemin source, résolu depuis la source de l'agent
 * propriétaire (alias de l'agent compris).
 */
public abstract class GeneratorStatic implements IGeneratorStatic {

  /** Statuts d'une destination. */
  public static final int STATUSDEST_NONE = 0;
  public static final int STATUSDEST_WORKING = 1;
  public static final int STATUSDEST_OK = 2;
  public static final int STATUSDEST_WARNINGS = 3;
  public static final int STATUSDEST_ERRORS = 4;
  public static final int STATUSDEST_FAILED = 5;

  /**
   * Indexes match the STATUSDEST_* values 0 to 5; a new status without a name here is reported by
   * its number.
   */
  protected static final String[] STATUSDEST_NAMES = { "none", "working", "ok", "warnings", "errors", "failed" };

  public static final String PREFIX_PUB = "pub:";
  public static final String PREFIX_DEST = "dest:";
  public static final String PREFIX_SKIN = "skin:";
  public static final String PREFIX_SRC = "src:";

  /**
   * @return le code d'un statut de destination (pour les statuts des tâches de génération).
   */
  public static String getGenStatusDest(int pStatus) {
    // Out-of-range codes do not throw: 7 gives "7" and -1 gives "-1".
    return pStatus >= 0 && pStatus < STATUSDEST_NAMES.length ? STATUSDEST_NAMES[pStatus] : Integer.toString(pStatus);
  }

  /**
   * Uri d'un des espaces du générateur.
   */
  public static class XxxUri implements IXxxUri {
    protected int fSpace;
    protected String fUri;

    public XxxUri(int pSpace, String pUri) {
      fSpace = pSpace;
      fUri = pUri;
    }

    @Override
    public int getSpace() {
      return fSpace;
    }

    @Override
    public void setSpace(int pSpace) {
      fSpace = pSpace;
    }

    @Override
    public String getUri() {
      return fUri;
    }

    @Override
    public String getUriWoQS() {
      // Only the part before the first '?' is kept: "a/b.html?x=1" gives "a/b.html".
      int vIdx = fUri.indexOf('?');
      return vIdx >= 0 ? fUri.substring(0, vIdx) : fUri;
    }

    @Override
    public void setUri(String pUri) {
      fUri = pUri;
    }

    @Override
    public int compareTo(Object pOther) {
      IXxxUri vOther = (IXxxUri) pOther;
      // Orders by space, then by uri text; equals relies on this, so two uris are equal only when
      // both space and text match.
      if (fSpace != vOther.getSpace()) return fSpace < vOther.getSpace() ? -1 : 1;
      return fUri.compareTo(vOther.getUri());
    }

    @Override
    public boolean equals(Object pOther) {
      return pOther instanceof IXxxUri && compareTo(pOther) == 0;
    }

    @Override
    public int hashCode() {
      // Uses the same fields as equals; changing space or uri through the setters while the object
      // sits in a hashed collection makes it unfindable.
      return fSpace * 31 + fUri.hashCode();
    }

    @Override
    public String toString() {
      return fSpace + ":" + fUri;
    }
  }

  /**
   * Contexte de production courant : la page en cours et son uri de destination (base des url relatives).
   */
  public static class GenContext {
    public Page fCurrentPage = null;
    public String fCurrentDestUri = null;
  }

  /** Racine des ressources de publication. */
  protected ISrcNode fPubRoot = null;

  /** Racine de l'habillage, null : fPubRoot. */
  protected ISrcNode fSkinRoot = null;

  /** Dossier de destination. */
  protected ISrcNode fDestRoot = null;

  /** Encodage des url produites, null : pas d'encodage. */
  protected String fUrlEncoding = null;

  /** Génération par différence (la destination n'est pas purgée). */
  protected boolean fModeGenerateByDiff = false;

  protected Map<String, Object> fProperties = new LinkedHashMap<String, Object>();

  protected Map<String, ITemplatePage> fTemplatePages = new HashMap<String, ITemplatePage>();

  /** Pages par identité. */
  protected Map<List<Serializable>, Page> fPages = new HashMap<List<Serializable>, Page>();

  /** Uri de destination de la première page publiée pour une uri source. */
  protected Map<String, String> fSrcUri2DestUri = new HashMap<String, String>();

  /** Pages en attente de production. */
  protected PriorityQueue<XQueuedPage> fStackPages = new PriorityQueue<XQueuedPage>();

  /**
   * Increases with every queued page and breaks ties inside a step, because PriorityQueue does not
   * keep insertion order by itself.
   */
  protected long fQueueSeq = 0;

  protected GenContext fCurrentContext = new GenContext();

  /**
   * Iterating this list must hold its lock, as closeDestination does.
   */
  protected List<ILogMsg> fTraces = Collections.synchronizedList(new ArrayList<ILogMsg>());

  /**
   * Volatile so that getDestStatus called from another thread sees the latest status.
   */
  protected volatile int fDestStatus = STATUSDEST_NONE;

  protected DestLockMgr.IDestLock fDestLock = null;

  protected static class XQueuedPage implements Comparable<XQueuedPage> {
    protected final Page fPage;
    protected final int fStep;
    protected final long fSeq;

    protected XQueuedPage(Page pPage, int pStep, long pSeq) {
      fPage = pPage;
      fStep = pStep;
      fSeq = pSeq;
    }

    @Override
    public int compareTo(XQueuedPage pOther) {
      // Lower step first, then earlier publication: a step 0 page published late is still produced
      // before any waiting step 1 page.
      if (fStep != pOther.fStep) return fStep < pOther.fStep ? -1 : 1;
      return fSeq < pOther.fSeq ? -1 : (fSeq == pOther.fSeq ? 0 : 1);
    }
  }

  /* ----- Propriétés, templates, traces ----- */

  @Override
  public Object getProperty(String pKey) {
    return fProperties.get(pKey);
  }

  @Override
  public void setProperty(String pKey, Object pValue) {
    fProperties.put(pKey, pValue);
  }

  /**
   * @return les propriétés (Map.Entry clé / valeur).
   */
  public Iterator<Map.Entry<String, Object>> getProperties() {
    return fProperties.entrySet().iterator();
  }

  public void setPubRoot(ISrcNode pPubRoot) {
    fPubRoot = pPubRoot;
  }

  /**
   * Déclare un template de page (sous son nom).
   */
  public void addTemplatePage(ITemplatePage pTemplatePage) {
    fTemplatePages.put(pTemplatePage.getTplName(), pTemplatePage);
  }

  @Override
  public ITemplatePage getTemplatePage(String pTplName) throws Exception {
    ITemplatePage vTpl = fTemplatePages.get(pTplName);
    if (vTpl == null) throw LogMgr.newException("Template de page '%s' inconnu.", pTplName);
    return vTpl;
  }

  @Override
  public void addTrace(ILogMsg pMsg) {
    if (pMsg != null) fTraces.add(pMsg);
  }

  @Override
  public void addTrace(String pMessage, ILogMsg.LogType pType, Object... pVariables) {
    fTraces.add(new LogMsg(pMessage, pType, pVariables));
  }

  /**
   * @return les traces de la dernière génération.
   */
  public List<ILogMsg> getTraces() {
    return fTraces;
  }

  /* ----- Destination ----- */

  @Override
  public void setDestRoot(ISrcNode pDestRoot) {
    fDestRoot = pDestRoot;
  }

  @Override
  public ISrcNode getDestRoot() {
    return fDestRoot;
  }

  @Override
  public boolean initDestination() {
    if (fDestRoot == null) return false;
    // Null when the destination is already being worked on; nothing is reset then, so the previous
    // traces and status stay.
    DestLockMgr.IDestLock vLock = DestLockMgr.get().lockDestIfNotWorking(this, true);
    if (vLock == null) return false;
    fDestLock = vLock;
    fTraces.clear();
    fPages.clear();
    fSrcUri2DestUri.clear();
    fStackPages.clear();
    fCurrentContext = new GenContext();
    fDestStatus = STATUSDEST_WORKING;
    return true;
  }

  @Override
  public void generate(IContext pContext) throws Exception {
    if (fDestLock == null) throw new DestLockException("La destination de la génération n'est pas initialisée.");
    // Content status -1 means the node does not exist; the folder must exist before it is purged
    // and filled.
    if (fDestRoot.getContentStatus() == -1) fDestRoot.createAsFolder();
    initGenerateByDiff(pContext);
    xGenerate(pContext);
  }

  @Override
  public void closeDestination(boolean pFailed) {
    if (pFailed) {
      fDestStatus = STATUSDEST_FAILED;
    } else {
      int vStatus = STATUSDEST_OK;
      // Holds the synchronized list's lock so traces added concurrently cannot break the
      // iteration.
      synchronized (fTraces) {
        for (ILogMsg vMsg : fTraces) {
          ILogMsg.LogType vType = vMsg.getMsgType();
          if (vType == ILogMsg.LogType.Warning) {
            // A warning never lowers an error. Any type other than Info, Warning or null counts as
            // an error: Info, Warning, Error gives ERRORS.
            if (vStatus < STATUSDEST_WARNINGS) vStatus = STATUSDEST_WARNINGS;
          } else if (vType != null && vType != ILogMsg.LogType.Info) {
            vStatus = STATUSDEST_ERRORS;
          }
        }
      }
      fDestStatus = vStatus;
    }
    // The lock is released on failure too; a second call leaves the lock untouched.
    if (fDestLock != null) {
      fDestLock.release(pFailed);
      fDestLock = null;
    }
  }

  @Override
  public int getDestStatus() {
    return fDestStatus;
  }

  /**
   * Prépare la destination : par défaut (pas de génération par différence) la destination est purgée.
   */
  protected void initGenerateByDiff(IContext pContext) throws Exception, IOException, DestLockException {
    // Subclasses override this to keep the existing files; by default the whole destination is
    // emptied.
    fModeGenerateByDiff = false;
    wResetDestination(pContext);
  }

  /**
   * Supprime tout le contenu du dossier de destination.
   */
  public void wResetDestination(IContext pContext) throws Exception {
    if (fDestLock == null) throw new DestLockException("La destination de la génération n'est pas verrouillée.");
    List<ISrcNode> vChildren = fDestRoot.listChildrenNodes(new ArrayList<ISrcNode>());
    for (ISrcNode vChild : vChildren) {
      xRemoveDst(vChild);
    }
  }

  /**
   * Supprime les fichiers produits dynamiquement dans la destination.
   */
  public abstract void wDeleteDynamicFiles(IContext pContext) throws Exception;

  /**
   * Génération proprement dite.
   */
  protected abstract void xGenerate(IContext pContext) throws Exception;

  /* ----- Pages ----- */

  /**
   * Retrouve la page de même identité, ou l'ajoute.
   */
  protected Page findOrAddPage(IAgtDialogPage pDialog, ITemplatePage pTemplatePage) throws Exception {
    // The list is a map key, so each identity element needs value equals and hashCode.
    List<Serializable> vIdentity = new ArrayList<Serializable>();
    pTemplatePage.buildPageIdentity(pDialog, vIdentity);
    Page vPage = fPages.get(vIdentity);
    if (vPage == null) {
      vPage = new Page(pTemplatePage, pDialog);
      fPages.put(vIdentity, vPage);
    }
    return vPage;
  }

  @Override
  public void publishPage(IAgtDialogPage pDialog) throws Exception {
    IPage vIPage = pDialog.getPage();
    if (!(vIPage instanceof Page)) throw LogMgr.newException("Le dialogue %s n'a pas de page de ce générateur.", pDialog);
    Page vPage = (Page) vIPage;
    // A page already produced or waiting is ignored, so each identity is produced at most once per
    // generation.
    if (vPage.isDone() || vPage.isQueued()) return;
    // The dialog from the latest call is the one used for production.
    vPage.setDialog(pDialog);
    vPage.setQueued(true);
    ISrcNode vDest = vPage.getDestFile();
    if (vDest != null && pDialog.getAgent() != null && pDialog.getAgent().getSrc() != null) {
      String vSrcUri = pDialog.getAgent().getSrc().getSrcUri();
      // Only the first published page for a source uri is kept; later pages of the same source do
      // not change the mapping.
      if (!fSrcUri2DestUri.containsKey(vSrcUri)) fSrcUri2DestUri.put(vSrcUri, vDest.getSrcUri());
    }
    // The step is read from the template when the page is queued.
    fStackPages.add(new XQueuedPage(vPage, vPage.getTemplate().getPageStepFromTpl(), fQueueSeq++));
  }

  @Override
  public void wTreatStackPages() throws Exception {
    XQueuedPage vQueued;
    // producePage may publish more pages. They join this queue and are handled by the same loop,
    // still by step and then by order.
    while ((vQueued = fStackPages.poll()) != null) {
      Page vPage = vQueued.fPage;
      if (vPage.isDone()) continue;
      // The previous context is restored in finally so that nested production finds its own page
      // again.
      GenContext vPrevious = fCurrentContext;
      GenContext vContext = new GenContext();
      vContext.fCurrentPage = vPage;
      vContext.fCurrentDestUri = vPage.getDestFile() != null ? vPage.getDestFile().getSrcUri() : null;
      fCurrentContext = vContext;
      try {
        vPage.getTemplate().producePage(vPage.getDialog());
      } catch (Exception e) {
        LogMgr.addMessage(e, "Echec à la production de la page %s.", ILogMsg.LogType.Error, vPage);
        addTrace(LogMgr.getMessage(e));
      } finally {
        // Marked done even after a failure, so a failed page is never tried again.
        vPage.setDone(true);
        vPage.setQueued(false);
        fCurrentContext = vPrevious;
      }
    }
  }

  /**
   * @return le contexte de production courant.
   */
  public GenContext getCurrentContext() {
    return fCurrentContext;
  }

  /* ----- Chemins et uris ----- */

  @Override
  public IXxxUri resolveXxxPath(String pPath, IDialog pDialog, Object pOwner) throws Exception {
    if (pPath == null) return null;
    // Pub and skin uris stay absolute in their own space. Dest uris get the destination root: root
    // "/site/" and "dest:img/a.png" give "/site/img/a.png".
    if (pPath.startsWith(PREFIX_PUB)) return new XxxUri(IXxxUri.PUB, xResolveInSpace(pPath.substring(PREFIX_PUB.length())));
    if (pPath.startsWith(PREFIX_DEST)) {
      String vUri = xResolveInSpace(pPath.substring(PREFIX_DEST.length()));
      return new XxxUri(IXxxUri.DEST, fDestRoot != null ? xConcatUri(fDestRoot.getSrcUri(), vUri) : vUri);
    }
    if (pPath.startsWith(PREFIX_SKIN)) return new XxxUri(IXxxUri.SKIN, xResolveInSpace(pPath.substring(PREFIX_SKIN.length())));
    // Chemin source
    String vPath = pPath;
    // The query string is split off and appended again after resolution.
    String vQS = "";
    int vIdx = vPath.indexOf('?');
    if (vIdx >= 0) {
      vQS = vPath.substring(vIdx);
      vPath = vPath.substring(0, vIdx);
    }
    String vBaseUri = "/";
    if (pOwner instanceof IAgent) {
      IAgent vAgent = (IAgent) pOwner;
      // The alias is resolved before the "src:" test, so an alias may expand to a "src:" path.
      vPath = vAgent.resolveAlias(vPath);
      if (vAgent.getSrc() != null) vBaseUri = vAgent.getSrc().getSrcUri();
    }
    if (vPath.startsWith(PREFIX_SRC)) {
      vPath = vPath.substring(PREFIX_SRC.length());
      // "src:" makes the path absolute: "src:a/b" gives "/a/b".
      if (!vPath.startsWith("/")) vPath = "/" + vPath;
    }
    // An empty path gives an empty source uri without resolution.
    if (vPath.length() == 0) return new XxxUri(IXxxUri.SRC, "");
    if (SrcFeaturePaths.isPathId(vPath)) return new XxxUri(IXxxUri.SRC, vPath + vQS);
    String vUri = SrcFeaturePaths.resolvePath2Uri(vPath, vBaseUri, true);
    // An unresolvable path keeps only the query string, or "".
    return new XxxUri(IXxxUri.SRC, (vUri != null ? vUri : "") + vQS);
  }

  @Override
  public ISrcNode getSourceFromXxxUri(IXxxUri pXxxUri, IDialog pDialog) throws Exception {
    if (pXxxUri == null) return null;
    // Lookup ignores the query string.
    String vUri = pXxxUri.getUriWoQS();
    switch (pXxxUri.getSpace()) {
      case IXxxUri.PUB:
        // Space uris start with "/"; it is dropped so the search is relative to the root.
        return fPubRoot != null ? SrcFeaturePaths.findNodeByPath(fPubRoot, xRelative(vUri), false) : null;
      case IXxxUri.SKIN: {
        ISrcNode vRoot = fSkinRoot != null ? fSkinRoot : fPubRoot;
        return vRoot != null ? SrcFeaturePaths.findNodeByPath(vRoot, xRelative(vUri), false) : null;
      }
      case IXxxUri.DEST:
        return fDestRoot != null ? fDestRoot.findNodeByUri(vUri) : null;
      default: {
        // Source uris are resolved only from the source of an agent dialog; otherwise null.
        if (!(pDialog instanceof IAgtDialog)) return null;
        IAgent vAgent = ((IAgtDialog) pDialog).getAgent();
        if (vAgent == null || vAgent.getSrc() == null) return null;
        ISrcNode vFrom = vAgent.getSrc();
        if (SrcFeaturePaths.isPathId(vUri)) return SrcFeaturePaths.findNodeByPath(vFrom, vUri, false);
        return vFrom.findNodeByUri(vUri);
      }
    }
  }

  @Override
  public String resolvePubPath2PubUri(String pPubPath) throws Exception {
    return xResolveInSpace(pPubPath);
  }

  /**
   * Les ressources de publication sont reproduites à la même place sous la racine de la destination.
   */
  @Override
  public String translatePubUri2DestUri(String pPubUri) throws Exception {
    if (pPubUri == null) return null;
    return fDestRoot != null ? xConcatUri(fDestRoot.getSrcUri(), pPubUri) : pPubUri;
  }

  @Override
  public String translateSrcUri2DestUri(String pSrcUri) throws Exception {
    // Null for a source no published page has mapped.
    return fSrcUri2DestUri.get(pSrcUri);
  }

  /**
   * Url relative d'une uri de destination depuis une autre (un fichier).
   * 
   * @param pFromDestUri uri du fichier d'où part l'url, null : depuis la racine.
   * @param pEncoding encodage des segments de l'url, null : pas d'encodage.
   */
  public static String buildRelativeUrl(String pFromDestUri, String pToDestUri, String pEncoding) throws Exception {
    // With a null origin the url is built from "/".
    String vResult = SrcFeaturePaths.buildRelativePathBetween2Uri(pFromDestUri != null ? pFromDestUri : "/", pFromDestUri != null, pToDestUri);
    return pEncoding != null ? HUrl.hEncode(vResult, pEncoding) : vResult;
  }

  /* ----- Fichiers de destination ----- */

  /**
   * Identifiant de 4 lettres (a-z) d'un entier de 0 à 456975.
   */
  public static String encodeId(int pId) {
    char[] vChars = new char[4];
    // Only the last four base 26 digits are kept: 0 gives "aaaa", 27 gives "aabb", 456975 gives
    // "zzzz", 456976 wraps to "aaaa".
    int vId = Math.abs(pId);
    for (int i = 3; i >= 0; i--) {
      vChars[i] = (char) ('a' + vId % 26);
      vId /= 26;
    }
    return new String(vChars);
  }

  /**
   * @return pDst s'il n'existe pas, sinon un noeud voisin libre "nom_xxxx.ext".
   */
  protected ISrcNode xLookForFreeDst(ISrcNode pDst) throws Exception {
    if (pDst.getContentStatus() == -1) return pDst;
    String vName = pDst.getContentName();
    String vExt = "";
    // The search starts at index 1, so ".htaccess" has no extension; the extension runs from the
    // first dot: "a.tar.gz" gives "a" and ".tar.gz".
    int vInsertPoint = vName.indexOf('.', 1);
    if (vInsertPoint > 0) {
      vExt = vName.substring(vInsertPoint);
      vName = vName.substring(0, vInsertPoint);
    }
    ISrcNode vDst = pDst;
    do {
      // Random sibling names are tried until one does not exist: "page.html" may become
      // "page_qkfz.html".
      vDst = SrcFeaturePaths.findNodeByPath(pDst, "../" + vName + '_' + encodeId((int) (Math.random() * 456975.0)) + vExt, false);
    } while (vDst.getContentStatus() != -1);
    return vDst;
  }

  /**
   * Supprime un fichier ou dossier de la destination.
   */
  protected void xRemoveDst(ISrcNode pDst) throws Exception {
    // Absent nodes are ignored.
    if (pDst != null && pDst.getContentStatus() != -1) pDst.removeSrc();
  }

  /** Normalise un chemin d'un espace (pub, skin, dest) en uri absolue dans cet espace, query string conservée. */
  protected static String xResolveInSpace(String pPath) {
    if (pPath == null) return null;
    String vQS = "";
    int vIdx = pPath.indexOf('?');
    if (vIdx >= 0) {
      vQS = pPath.substring(vIdx);
      pPath = pPath.substring(0, vIdx);
    }
    // Relative paths start at the space root: "img/a.png" gives "/img/a.png".
    String vUri = SrcFeaturePaths.resolvePath2Uri(pPath.startsWith("/") ? pPath : "/" + pPath, "/", false);
    return (vUri != null ? vUri : "") + vQS;
  }

  protected static String xRelative(String pUri) {
    return pUri.startsWith("/") ? pUri.substring(1) : pUri;
  }

  protected static String xConcatUri(String pRootUri, String pUri) {
    // An empty or "/" root leaves the uri unchanged. Otherwise only one slash is kept: "/site/" or
    // "/site" with "/a" both give "/site/a".
    if (pRootUri == null || pRootUri.length() == 0 || pRootUri.equals("/")) return pUri;
    return pRootUri.endsWith("/") ? pRootUri + xRelative(pUri) : pRootUri + pUri;
  }
}
