package eu.velvevo.core.service.srcdav;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.webdav.HttpRespCopyMoveDel;
import eu.velvevo.core.webdav.HttpRespGet;
import eu.velvevo.core.webdav.HttpRespLock;
import eu.velvevo.core.webdav.HttpRespOptions;
import eu.velvevo.core.webdav.HttpRespPropfind;
import eu.velvevo.core.webdav.HttpRespSimpleStatus;
import eu.velvevo.core.webdav.WebdavDialogBase;
import eu.velvevo.core.webdav.WebdavConstant;
import eu.velvevo.core.webdav.WebdavLocks;
import eu.velvevo.core.webdav.WebdavResource;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dialogue webdav du service SvcSrcDav : les ressources sont les noeuds de l'espace de sources du
 * service, désignés par leur chemin depuis son noeud de départ. Actions traitées : GET / HEAD /
 * Download, PROPFIND (ALL, NAME, FILTER), PROPPATCH (propriétés en lecture seule : 403), OPTIONS, PUT,
 * MKCOL, DELETE, COPY, MOVE, LOCK / UNLOCK (verrous exclusifs du service, 423 sur une ressource verrouillée
 * sans son jeton dans l'en-tête If) et TRACE.
 */
public class SvcSrcDavDialog extends WebdavDialogBase {

  /** Statut d'un contenu fichier et d'un contenu dossier (ISrcContent.getContentStatus()). */
  protected static final int STATUS_FILE = 1;

  /**
   * Throughout this class, a status of 0 or less means nothing exists at the path yet, though the
   * node can still be written or made a folder.
   */
  protected static final int STATUS_FOLDER = 2;

  public SvcSrcDavDialog(IService pService) {
    super(pService);
  }

  /**
   * @return le noeud de la ressource désignée par pPath (relatif au noeud de départ du service).
   */
  protected ISrcNode xFindNode(String pPath) throws Exception {
    ISrcNode vRoot = ((SvcSrcDav) fService).getSrcRoot(this);
    // Null, empty and "/" all designate the start node.
    if (pPath == null || pPath.length() == 0 || pPath.equals("/")) return vRoot;
    String vRootUri = vRoot.getSrcUri();
    // Example: "docs/f/" becomes "/docs/f". A root URI "R" or "R/" then gives "R/docs/f".
    String vPath = pPath.startsWith("/") ? pPath : "/".concat(pPath);
    if (vPath.endsWith("/") && vPath.length() > 1) vPath = vPath.substring(0, vPath.length() - 1);
    String vUri = vRootUri.endsWith("/") ? vRootUri.concat(vPath.substring(1)) : vRootUri.concat(vPath);
    // Le noeud du serveur de la source plutôt que son enveloppe (SrcNodeFrontEnd) : les aspects qui créent ou
    // déplacent des noeuds (copie / déplacement d'un atelier en base) ne traversent pas l'enveloppe.
    ISrcContent vContent = vRoot.findContentByUri(vUri);
    // Otherwise the node is looked up by the same URI. Callers handle a null result.
    return vContent instanceof ISrcNode ? (ISrcNode) vContent : vRoot.findNodeByUri(vUri);
  }

  @Override
  protected IDialog xDoGetHeadDownload(boolean pWithBody) throws Exception {
    ISrcNode vNode = xFindNode(getParamPathRes());
    // Only file content is served. Folders and absent resources give 404.
    if (vNode == null || vNode.getContentStatus() != STATUS_FILE) {
      fDialogResult = new HttpRespSimpleStatus(HttpServletResponse.SC_NOT_FOUND);
      return this;
    }
    HttpRespGet vResult = new HttpRespGet();
    vResult.setContentType(vNode.getContentType());
    vResult.setLength(vNode.getContentSize());
    vResult.setLastModifDate(vNode.getLastModif());
    // HEAD keeps type, length and date but sends no stream.
    if (pWithBody) vResult.setInputStream(vNode.newInputStream(false));
    if (getCdAction() == CDACTION_Download) vResult.setDownloadNameFile(vNode.getSrcName());
    fDialogResult = vResult;
    return this;
  }

  @Override
  protected IDialog xDoOptions() throws Exception {
    // DAV class 2 is advertised together with LOCK and UNLOCK, which this dialog implements.
    fDialogResult = new HttpRespOptions(HttpRespOptions.DAVVERSION_2).setLOCK(true).setUNLOCK(true);
    return this;
  }

  @Override
  protected IDialog xDoPropfindAll() throws Exception {
    return xDoPropfind();
  }

  @Override
  protected IDialog xDoPropfindName() throws Exception {
    xDoPropfind();
    // The tree is the same as PROPFIND, with names only. A 404 result is left as it is.
    if (fDialogResult instanceof HttpRespPropfind) ((HttpRespPropfind) fDialogResult).setOnlyNames(true);
    return this;
  }

  @Override
  protected IDialog xDoPropfindFilter() throws Exception {
    return xDoPropfind();
  }

  /**
   * La ressource et, selon la profondeur, ses descendants.
   */
  protected IDialog xDoPropfind() throws Exception {
    ISrcNode vNode = xFindNode(getParamPathRes());
    if (vNode == null || vNode.getContentStatus() <= 0) {
      fDialogResult = new HttpRespSimpleStatus(HttpServletResponse.SC_NOT_FOUND);
      return this;
    }
    HttpRespPropfind vResult = new HttpRespPropfind();
    // A null path is listed as "/".
    String vPath = getParamPathRes() != null ? getParamPathRes() : "/";
    xAddResources(vResult, vNode, vPath, getParamDepth());
    fDialogResult = vResult;
    return this;
  }

  protected void xAddResources(HttpRespPropfind pResult, ISrcNode pNode, String pPath, int pDepth) throws Exception {
    boolean vFolder = pNode.getContentStatus() == STATUS_FOLDER;
    // Folders get a trailing slash so child paths concatenate. Example: "/docs" becomes "/docs/",
    // and child "x" becomes "/docs/x".
    String vPath = vFolder && !pPath.endsWith("/") ? pPath.concat("/") : pPath;
    SrcDavResource vRes = new SrcDavResource(pNode);
    vRes.setUrlRoot(getParamRootUrl() != null ? getParamRootUrl() : "");
    vRes.setUriInRoot(vPath);
    // -1 : date inconnue (dossier racine d'un atelier...), non publiée.
    if (pNode.getLastModif() > 0) vRes.setModifDate(new Date(pNode.getLastModif()));
    if (vFolder) {
      vRes.setResourceType(WebdavResource.TYPE_RESOURCE_COLLECTION);
    } else {
      vRes.setContentLength(pNode.getContentSize());
      vRes.setContentType(pNode.getContentType());
    }
    pResult.addResource(vRes);
    // Each level lowers the depth by one. Depth 0 lists the resource alone; depth 1 adds its
    // direct children.
    if (vFolder && pDepth > 0) {
      List<ISrcNode> vChildren = pNode.listChildrenNodes(new ArrayList<ISrcNode>());
      for (ISrcNode vChild : vChildren) {
        // Children with a status of 0 or less are not listed.
        if (vChild.getContentStatus() > 0) xAddResources(pResult, vChild, vPath.concat(vChild.getSrcName()), pDepth - 1);
      }
    }
  }

  @Override
  protected IDialog xDoPut() throws Exception {
    // The lock test runs first, so a locked path answers 423 even where a 409 would follow.
    if (xIsLocked(getParamPathRes(), false)) return this;
    ISrcNode vNode = xFindNode(getParamPathRes());
    // 409 when there is no node, the target is a folder, there is no body, or a new file has no
    // parent folder.
    if (vNode == null || vNode.getContentStatus() == STATUS_FOLDER || fParamContent == null || (vNode.getContentStatus() <= 0 && !xParentExists(getParamPathRes()))) {
      fDialogResult = new HttpRespSimpleStatus(HttpServletResponse.SC_CONFLICT);
      return this;
    }
    // This must be read before writing, because writing creates the file. It decides 204 versus
    // 201.
    boolean vExisted = vNode.getContentStatus() == STATUS_FILE;
    OutputStream vOut = vNode.newOutputStream(false);
    try {
      StreamUtils.write(fParamContent, vOut);
    } finally {
      // The stream is closed even when the copy fails.
      vOut.close();
    }
    fDialogResult = new HttpRespSimpleStatus(vExisted ? HttpServletResponse.SC_NO_CONTENT : HttpServletResponse.SC_CREATED);
    return this;
  }

  @Override
  protected IDialog xDoMkcol() throws Exception {
    if (xIsLocked(getParamPathRes(), false)) return this;
    ISrcNode vNode = xFindNode(getParamPathRes());
    if (vNode == null || (vNode.getContentStatus() <= 0 && !xParentExists(getParamPathRes()))) {
      fDialogResult = new HttpRespSimpleStatus(HttpServletResponse.SC_CONFLICT);
    } else if (vNode.getContentStatus() > 0) {
      // 405 when anything already exists at the path.
      fDialogResult = new HttpRespSimpleStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    } else {
      vNode.createAsFolder();
      fDialogResult = new HttpRespSimpleStatus(HttpServletResponse.SC_CREATED);
    }
    return this;
  }

  @Override
  protected IDialog xDoDelete() throws Exception {
    ISrcNode vNode = xFindNode(getParamPathRes());
    // Existence is checked before locks, so a missing resource never answers 423.
    if (vNode == null || vNode.getContentStatus() <= 0) {
      fDialogResult = new HttpRespSimpleStatus(HttpServletResponse.SC_NOT_FOUND);
    } else if (!xIsLocked(getParamPathRes(), true)) {
      vNode.removeSrc();
      getLocks().removeAll(getParamPathRes());
      fDialogResult = new HttpRespSimpleStatus(HttpServletResponse.SC_NO_CONTENT);
    }
    return this;
  }

  protected WebdavLocks getLocks() {
    return ((SvcSrcDav) fService).getLocks();
  }

  /**
   * @return true (et la réponse 423) si pPath, ou un de ses descendants si pDeep, porte un verrou dont le
   *         jeton n'est pas cité par la requête.
   */
  protected boolean xIsLocked(String pPath, boolean pDeep) {
    // When this returns true, fDialogResult already holds 423, so callers only return.
    if (!getLocks().isLocked(pPath, pDeep, getParamLockTokens())) return false;
    fDialogResult = new HttpRespSimpleStatus(WebdavConstant.SC_LOCKED);
    return true;
  }

  /** @return true si le dossier parent de pPath existe. */
  protected boolean xParentExists(String pPath) throws Exception {
    String vPath = WebdavLocks.normalize(pPath);
    // The root has no parent and always counts as existing.
    if (vPath.equals("/")) return true;
    // Example: "/a/b" looks up "/a". "/a" looks up "", which xFindNode maps to the root.
    ISrcNode vParent = xFindNode(vPath.substring(0, vPath.lastIndexOf('/')));
    return vParent != null && vParent.getContentStatus() == STATUS_FOLDER;
  }

  /**
   * @return le chemin de la destination (en-tête Destination, url complète ou chemin absolu sous la racine
   *         webdav ; ou chemin donné par un formulaire), null si elle est hors de ce service.
   */
  protected String xDestPath() {
    String vDest = getParamPathDest();
    if (vDest == null) return null;
    boolean vIsUrl = false;
    int vIdx = vDest.indexOf("://");
    if (vIdx >= 0) {
      int vSlash = vDest.indexOf('/', vIdx + 3);
      vDest = vSlash >= 0 ? vDest.substring(vSlash) : "/";
      vIsUrl = true;
    }
    String vRoot = getParamRootUrl();
    // Example: root "/dav" and "/dav/x" give "/x". A full URL outside the root is refused; a plain
    // path outside it is kept as is.
    if (vRoot != null && vRoot.length() > 0 && vDest.startsWith(vRoot)) vDest = vDest.substring(vRoot.length());
    else if (vIsUrl) return null;
    return WebdavLocks.normalize(vDest);
  }

  @Override
  protected IDialog xDoCopy() throws Exception {
    return xDoCopyMove(false);
  }

  @Override
  protected IDialog xDoMove() throws Exception {
    return xDoCopyMove(true);
  }

  /**
   * COPY / MOVE : 404 sans source, 400 sans destination dans ce service, 403 sur elle-même ou dans la
   * source, 409 sans dossier parent, 412 si la destination existe sans Overwrite: T, 423 si verrouillée ;
   * 201 (créée) ou 204 (remplacée).
   */
  protected IDialog xDoCopyMove(boolean pMove) throws Exception {
    String vSrcPath = WebdavLocks.normalize(getParamPathRes());
    ISrcNode vSrc = xFindNode(vSrcPath);
    String vDestPath = xDestPath();
    int vStatus;
    if (vSrc == null || vSrc.getContentStatus() <= 0) vStatus = HttpServletResponse.SC_NOT_FOUND;
    else if (vDestPath == null) vStatus = HttpServletResponse.SC_BAD_REQUEST;
    else if (vDestPath.equals(vSrcPath) || vDestPath.startsWith(vSrcPath.concat("/")) || vSrcPath.equals("/")) vStatus = HttpServletResponse.SC_FORBIDDEN;
    else if (!xParentExists(vDestPath)) vStatus = HttpServletResponse.SC_CONFLICT;
    else if ((pMove && xIsLocked(vSrcPath, true)) || xIsLocked(vDestPath, true)) return this;
    else {
      ISrcNode vDest = xFindNode(vDestPath);
      boolean vExists = vDest.getContentStatus() > 0;
      if (vExists && !getParamOverwrite()) {
        vStatus = HttpServletResponse.SC_PRECONDITION_FAILED;
      } else {
        // An existing destination is removed first, and the replacement answers 204.
        if (vExists) vDest.removeSrc();
        if (pMove) {
          SrcFeatureCopyMove.move(vSrc, vDest, SrcFeatureCopyMove.ITEB_REPLACE);
          // Locks of the moved source are dropped and do not follow it.
          getLocks().removeAll(vSrcPath);
        } else if (getParamDepth() == 0 && vSrc.getContentStatus() == STATUS_FOLDER) {
          vDest.createAsFolder();
        } else {
          SrcFeatureCopyMove.copy(vSrc, vDest, SrcFeatureCopyMove.ITEB_REPLACE);
        }
        vStatus = vExists ? HttpServletResponse.SC_NO_CONTENT : HttpServletResponse.SC_CREATED;
      }
    }
    fDialogResult = new HttpRespSimpleStatus(vStatus);
    return this;
  }

  /**
   * LOCK : verrou exclusif en écriture (profondeur 0 ou infinie) ; une ressource absente est créée vide
   * (201). Avec un jeton dans l'en-tête If, rafraîchit ce verrou (412 s'il n'existe pas).
   */
  @Override
  protected IDialog xDoLock() throws Exception {
    String vPath = WebdavLocks.normalize(getParamPathRes());
    String vUrl = (getParamRootUrl() != null ? getParamRootUrl() : "").concat(vPath);
    // Any token in the If header makes this a refresh. No new lock is taken and nothing is
    // created.
    if (getParamLockTokens() != null) {
      WebdavLocks.Lock vLock = getLocks().refresh(vPath, getParamLockTokens(), getParamTimeout());
      fDialogResult = vLock != null ? new HttpRespLock(vLock, vUrl, HttpServletResponse.SC_OK, true) : new HttpRespSimpleStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
      return this;
    }
    ISrcNode vNode = xFindNode(vPath);
    if (vNode == null || (vNode.getContentStatus() <= 0 && !xParentExists(vPath))) {
      fDialogResult = new HttpRespSimpleStatus(HttpServletResponse.SC_CONFLICT);
      return this;
    }
    // Any depth other than 0 locks the whole subtree. The owner is the context user's account, or
    // null without a user.
    WebdavLocks.Lock vLock = getLocks().lock(vPath, getParamDepth() != 0, fContext.getContextUser() != null ? fContext.getContextUser().getAccount() : null, getParamTimeout());
    // A null lock is answered with 423, and nothing is created.
    if (vLock == null) {
      fDialogResult = new HttpRespSimpleStatus(WebdavConstant.SC_LOCKED);
      return this;
    }
    int vStatus = HttpServletResponse.SC_OK;
    // A lock on an absent resource creates it as an empty file. If creation fails, the lock is
    // released so none is left on a missing resource.
    if (vNode.getContentStatus() <= 0) {
      try {
        vNode.newOutputStream(false).close();
      } catch (Exception e) {
        getLocks().unlock(vPath, vLock.fToken);
        throw e;
      }
      vStatus = HttpServletResponse.SC_CREATED;
    }
    fDialogResult = new HttpRespLock(vLock, vUrl, vStatus, false);
    return this;
  }

  /** UNLOCK : 400 sans en-tête Lock-Token, 409 si ce jeton ne verrouille pas la ressource, sinon 204. */
  @Override
  protected IDialog xDoUnlock() throws Exception {
    List<String> vTokens = getParamLockTokens();
    int vStatus;
    if (vTokens == null) vStatus = HttpServletResponse.SC_BAD_REQUEST;
    else vStatus = getLocks().unlock(getParamPathRes(), vTokens.get(vTokens.size() - 1)) ? HttpServletResponse.SC_NO_CONTENT : HttpServletResponse.SC_CONFLICT;
    fDialogResult = new HttpRespSimpleStatus(vStatus);
    return this;
  }

  /** PROPPATCH : aucune propriété n'est modifiable (207, 403), 404 sans ressource, 423 si verrouillée. */
  @Override
  protected IDialog xDoProppatch() throws Exception {
    ISrcNode vNode = xFindNode(getParamPathRes());
    if (vNode == null || vNode.getContentStatus() <= 0) {
      fDialogResult = new HttpRespSimpleStatus(HttpServletResponse.SC_NOT_FOUND);
    } else if (!xIsLocked(getParamPathRes(), false)) {
      // The 207 body holds one 403 entry for the resource.
      HttpRespCopyMoveDel vResult = new HttpRespCopyMoveDel(1);
      HttpRespCopyMoveDel.CopyMoveDelResponse vResp = vResult.new CopyMoveDelResponse((getParamRootUrl() != null ? getParamRootUrl() : "").concat(WebdavLocks.normalize(getParamPathRes())), HttpServletResponse.SC_FORBIDDEN);
      vResp.setDescription("Properties are read-only.");
      vResult.addResponse(vResp);
      fDialogResult = vResult;
    }
    return this;
  }

  /** TRACE : renvoie la requête reçue (ligne de requête et en-têtes), en message/http. */
  @Override
  protected IDialog xDoTrace() throws Exception {
    // The echo is built when the result is sent, from the request headers only. ISO-8859-1 gives
    // one byte per character, so the length set matches the bytes written.
    fDialogResult = new ISenderHttpResponse() {
      @Override
      public void sendDialogResult(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
        StringBuilder vMsg = new StringBuilder(512);
        vMsg.append(pRequest.getMethod()).append(' ').append(pRequest.getRequestURI()).append(' ').append(pRequest.getProtocol()).append("\r\n");
        for (String vName : Collections.list(pRequest.getHeaderNames())) {
          for (String vValue : Collections.list(pRequest.getHeaders(vName))) vMsg.append(vName).append(": ").append(vValue).append("\r\n");
        }
        byte[] vBytes = vMsg.toString().getBytes(StandardCharsets.ISO_8859_1);
        pResponse.setContentType("message/http");
        pResponse.setContentLength(vBytes.length);
        pResponse.getOutputStream().write(vBytes);
      }
    };
    return this;
  }
}
