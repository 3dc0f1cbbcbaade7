package eu.velvevo.core.service.srcdav;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.webdav.HttpRespGet;
import eu.velvevo.core.webdav.HttpRespOptions;
import eu.velvevo.core.webdav.HttpRespPropfind;
import eu.velvevo.core.webdav.HttpRespSimpleStatus;
import eu.velvevo.core.webdav.WebdavDialogBase;
import eu.velvevo.core.webdav.WebdavResource;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Dialogue webdav du service SvcSrcDav : les ressources sont les noeuds de l'espace de sources du
 * service, désignés par leur chemin depuis son noeud de départ. Actions traitées : GET / HEAD /
 * Download, PROPFIND (ALL, NAME, FILTER), OPTIONS, PUT, MKCOL et DELETE ; les autres répondent 501.
 */
public class SvcSrcDavDialog extends WebdavDialogBase {

  /** Statut d'un contenu fichier et d'un contenu dossier (ISrcContent.getContentStatus()). */
  protected static final int STATUS_FILE = 1;

  protected static final int STATUS_FOLDER = 2;

  public SvcSrcDavDialog(IService pService) {
    super(pService);
  }

  /**
   * @return le noeud de la ressource désignée par pPath (relatif au noeud de départ du service).
   */
  protected ISrcNode xFindNode(String pPath) throws Exception {
    ISrcNode vRoot = ((SvcSrcDav) fService).getSrcRoot(this);
    if (pPath == null || pPath.length() == 0 || pPath.equals("/")) return vRoot;
    String vRootUri = vRoot.getSrcUri();
    String vPath = pPath.startsWith("/") ? pPath : "/".concat(pPath);
    if (vPath.endsWith("/") && vPath.length() > 1) vPath = vPath.substring(0, vPath.length() - 1);
    return vRoot.findNodeByUri(vRootUri.endsWith("/") ? vRootUri.concat(vPath.substring(1)) : vRootUri.concat(vPath));
  }

  @Override
  protected IDialog xDoGetHeadDownload(boolean pWithBody) throws Exception {
    ISrcNode vNode = xFindNode(getParamPathRes());
    if (vNode == null || vNode.getContentStatus() != STATUS_FILE) {
      fDialogResult = new HttpRespSimpleStatus(HttpServletResponse.SC_NOT_FOUND);
      return this;
    }
    HttpRespGet vResult = new HttpRespGet();
    vResult.setContentType(vNode.getContentType());
    vResult.setLength(vNode.getContentSize());
    vResult.setLastModifDate(vNode.getLastModif());
    if (pWithBody) vResult.setInputStream(vNode.newInputStream(false));
    if (getCdAction() == CDACTION_Download) vResult.setDownloadNameFile(vNode.getSrcName());
    fDialogResult = vResult;
    return this;
  }

  @Override
  protected IDialog xDoOptions() throws Exception {
    fDialogResult = new HttpRespOptions();
    return this;
  }

  @Override
  protected IDialog xDoPropfindAll() throws Exception {
    return xDoPropfind();
  }

  @Override
  protected IDialog xDoPropfindName() throws Exception {
    return xDoPropfind();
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
    String vPath = getParamPathRes() != null ? getParamPathRes() : "/";
    xAddResources(vResult, vNode, vPath, getParamDepth());
    fDialogResult = vResult;
    return this;
  }

  protected void xAddResources(HttpRespPropfind pResult, ISrcNode pNode, String pPath, int pDepth) throws Exception {
    boolean vFolder = pNode.getContentStatus() == STATUS_FOLDER;
    String vPath = vFolder && !pPath.endsWith("/") ? pPath.concat("/") : pPath;
    SrcDavResource vRes = new SrcDavResource(pNode);
    vRes.setUrlRoot(getParamRootUrl() != null ? getParamRootUrl() : "");
    vRes.setUriInRoot(vPath);
    vRes.setModifDate(new Date(pNode.getLastModif()));
    if (vFolder) {
      vRes.setResourceType(WebdavResource.TYPE_RESOURCE_COLLECTION);
    } else {
      vRes.setContentLength(pNode.getContentSize());
      vRes.setContentType(pNode.getContentType());
    }
    pResult.addResource(vRes);
    if (vFolder && pDepth > 0) {
      List<ISrcNode> vChildren = pNode.listChildrenNodes(new ArrayList<ISrcNode>());
      for (ISrcNode vChild : vChildren) {
        if (vChild.getContentStatus() > 0) xAddResources(pResult, vChild, vPath.concat(vChild.getSrcName()), pDepth - 1);
      }
    }
  }

  @Override
  protected IDialog xDoPut() throws Exception {
    ISrcNode vNode = xFindNode(getParamPathRes());
    if (vNode == null || vNode.getContentStatus() == STATUS_FOLDER || fParamContent == null) {
      fDialogResult = new HttpRespSimpleStatus(HttpServletResponse.SC_CONFLICT);
      return this;
    }
    boolean vExisted = vNode.getContentStatus() == STATUS_FILE;
    OutputStream vOut = vNode.newOutputStream(false);
    try {
      StreamUtils.write(fParamContent, vOut);
    } finally {
      vOut.close();
    }
    fDialogResult = new HttpRespSimpleStatus(vExisted ? HttpServletResponse.SC_NO_CONTENT : HttpServletResponse.SC_CREATED);
    return this;
  }

  @Override
  protected IDialog xDoMkcol() throws Exception {
    ISrcNode vNode = xFindNode(getParamPathRes());
    if (vNode == null) {
      fDialogResult = new HttpRespSimpleStatus(HttpServletResponse.SC_CONFLICT);
    } else if (vNode.getContentStatus() > 0) {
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
    if (vNode == null || vNode.getContentStatus() <= 0) {
      fDialogResult = new HttpRespSimpleStatus(HttpServletResponse.SC_NOT_FOUND);
    } else {
      vNode.removeSrc();
      fDialogResult = new HttpRespSimpleStatus(HttpServletResponse.SC_NO_CONTENT);
    }
    return this;
  }
}
