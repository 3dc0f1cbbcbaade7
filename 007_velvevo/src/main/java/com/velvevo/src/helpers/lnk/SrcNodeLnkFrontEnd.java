/*
 * Mirrors a location on a back-end server as a linked node, holding the back-end URI and the
 * content last fetched for it. Content operations such as streams, child names, size, status,
 * creation and removal are forwarded to that content. Children are built on demand by extending
 * the back-end URI, and attaching a node to a parent triggers a refresh from the server.
 * fSrcContent is only assigned by refresh, so a node must be attached or refreshed before its
 * content methods are used.
 */
package com.velvevo.src.helpers.lnk;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.refresh.IRefreshAspect;
import com.velvevo.src.feature.refresh.SrcFeatureRefresh;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * ISrcNodeLnk front-end sur un serveur backend.
 */
public class  SrcNodeLnkFrontEnd extends SrcNodeLnkBase implements IRefreshAspect {
  
  protected ISrcServer  fBackEnd = null;
  
  /**
   * A null back-end URI becomes "" at construction, so the name and child URI code never receive
   * null.
   */
  protected String      fBackEndUri = null;
  
  protected ISrcContent fSrcContent = null;
  
  public SrcNodeLnkFrontEnd(ISrcServer pBackEnd, String pUriBackEnd) {
    fBackEnd = pBackEnd;
    fBackEndUri = (pUriBackEnd == null ? "" : pUriBackEnd);
  }
  
  @Override
  public Object getAspect(ISrcAspectDef pDefinition) throws Exception {
    // Base aspects come first, then refresh. Bijection definitions are never handed on, and all
    // others are answered by the fetched content.
    Object vResult = super.getAspect(pDefinition);
    if (vResult != null) return vResult;
    if (pDefinition == IRefreshAspect.TYPE) return this;
    if (pDefinition.isBijection()) return null;
    return fSrcContent.getAspect(pDefinition);
  }
  
  @Override
  protected ISrcNodeLnk findChild(String pName) throws Exception {
    // A node with back-end URI "docs" and child "a" gives "docs/a"; from "" it gives "/a".
    StringBuilder vUriBackEnd = new StringBuilder(fBackEndUri.length() + 1 + pName.length());
    vUriBackEnd.append(fBackEndUri).append('/').append(pName);
    // Each call builds and refreshes a new node, so two lookups of the same name return distinct
    // objects.
    return new SrcNodeLnkFrontEnd(fBackEnd, vUriBackEnd.toString()).setNodeLnkParent(this);
  }
  
  @Override
  public ISrcNodeLnk setNodeLnkParent(ISrcNodeLnk pParent) throws Exception {
    // The parent is set first, then the node is refreshed from the back-end.
    super.setNodeLnkParent(pParent);
    SrcFeatureRefresh.refresh(this);
    return this;
  }
  
  @Override
  protected String getOriginalSrcName() {
    // The original name is the last segment of the back-end URI, so "docs/a" gives "a" and a URI
    // with no '/' is used whole.
    int vOffs = fBackEndUri.lastIndexOf('/');
    if (vOffs >= 0)
      return fBackEndUri.substring(vOffs + 1);
    return fBackEndUri;
  }
  
  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    // This and the following methods forward to the fetched content unchanged.
    return fSrcContent.newInputStream(pEnsureBuffered);
  }
  
  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    return fSrcContent.newOutputStream(pEnsureBuffered);
  }
  
  @Override
  public List listChildrenNames(List pListToAppend, int pStatusChilds) throws Exception {
    return fSrcContent.listChildrenNames(pListToAppend, pStatusChilds);
  }
  
  @Override
  public long getLastModifWithChildren() throws Exception {
    return fSrcContent.getLastModifWithChildren();
  }
  
  @Override
  public int getContentSize() throws Exception {
    return fSrcContent.getContentSize();
  }
  
  @Override
  public int getContentStatus() throws Exception {
    return fSrcContent.getContentStatus();
  }
  
  @Override
  public boolean createAsFile() throws Exception {
    return fSrcContent.createAsFile();
  }
  
  @Override
  public boolean createAsFolder() throws Exception {
    return fSrcContent.createAsFolder();
  }
  
  @Override
  public boolean removeSrc() throws Exception {
    return fSrcContent.removeSrc();
  }
  
  public boolean refresh() throws Exception {
    // Uses this node's back-end URI; a null result keeps the previous content and reports false.
    ISrcContent vNewContent = SrcFeatureRefresh.refreshContentFromServer(fBackEnd, fBackEndUri, fSrcContent);
    if (vNewContent == null) return false;
    fSrcContent = vNewContent;
    return true;
  }
}
