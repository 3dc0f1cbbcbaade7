/*
 * Gives a node view of one URI on a back-end server: the content found at that URI is fetched once
 * in the constructor and cached, and content methods delegate to that cached object until refresh
 * replaces it. Aspect lookups go first to the base class, then to the cached content, and only for
 * aspects unrelated to content, properties, metadata or paths to the server itself. Child and URI
 * lookups build new front-end nodes over the same server, and listChildrenNodes goes through
 * findNodeByUri, so a subclass that overrides it decides the type of the listed children.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.refresh.IRefreshAspect;
import com.velvevo.src.feature.refresh.SrcFeatureRefresh;
import com.velvevo.src.helpers.base.SrcNodeBase;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SrcNodeFrontEnd extends SrcNodeBase implements ISrcNode, IRefreshAspect {

  protected ISrcServer fBackEndServer = null;
  /**
   * Content looked up at construction; it may hold stale data until refresh succeeds.
   */
  protected ISrcContent fCachedSrcContent = null;

  public SrcNodeFrontEnd (ISrcServer pBackEndServer, String pUri) {
    fBackEndServer = pBackEndServer;
    fUri = pUri;
    // The server is queried here, so every new front-end node costs one back-end lookup.
    fCachedSrcContent =  fBackEndServer.findContentByUri(fUri);
  }

  @Override
  public Object getAspect(ISrcAspectDef pDefinition) {
    Object vResult = super.getAspect(pDefinition);
    if(vResult != null)
      return vResult;
    else if(pDefinition == IRefreshAspect.TYPE)
      return this;
    else if(pDefinition.isBijection()) // Aspects bijectifs doivent provenir de super
      return null;
    // Non-bijective aspects not found above are taken from the cached content.
    vResult = fCachedSrcContent.getAspect(pDefinition);
    if(vResult != null)
      return vResult;
    else if(pDefinition.canReadContent() || pDefinition.canReadProperties() || pDefinition.canReadMeta() || pDefinition.canResolvePath())
      return null;
    return fBackEndServer.getAspect(pDefinition);
  }

  @Override
  public ISrcContent findContentByUri(String pUri) {
    // The URI is passed to the server as given, not resolved against fUri.
    return fBackEndServer.findContentByUri(pUri);
  }

  @Override
  public ISrcNode findNodeChild(String pChildName) {
    // The child URI is this node's URI, a slash, and the name: "docs" under "root" gives
    // "root/docs".
    return new SrcNodeFrontEnd(fBackEndServer, fUri+"/" + pChildName);
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) {
    return new SrcNodeFrontEnd(fBackEndServer, pUri);
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
    // A null list from the content is passed on as null. An empty list yields pListToAppend
    // untouched, or an immutable empty list when none is given.
    List<String> vListContent = fCachedSrcContent.listChildrenNames(null, 0);
    if(vListContent == null)
      return null;
    if(vListContent.size() == 0)
      return pListToAppend != null ? pListToAppend : Collections.<ISrcNode>emptyList();
    if(pListToAppend == null)
      pListToAppend = new ArrayList<>(vListContent.size());
    // One builder holds the prefix "uri/"; each name is appended, turned into a node, and then cut
    // off again by resetting the length to the prefix.
    StringBuilder vSb = new StringBuilder(fUri.length() + 128);
    vSb.append(fUri);vSb.append('/');
    int vOffsetStartName = vSb.length();
    for(String vName : vListContent) {
      vSb.append(vName);
      // Calls findNodeByUri rather than the constructor so subclasses can supply their own node
      // type.
      pListToAppend.add(findNodeByUri(vSb.toString()));
      vSb.setLength(vOffsetStartName);
    }
    return pListToAppend;
  }

  @Override
  public boolean refresh() {
    // A null result leaves the cached content untouched and reports false; any other result
    // replaces it.
    ISrcContent vNewContent = SrcFeatureRefresh.refreshContentFromServer(fBackEndServer, fUri, fCachedSrcContent);
    if(vNewContent == null)
      return false;
    else {
      fCachedSrcContent = vNewContent;
      return true;
    }
  }

  @Override
  public boolean createAsFile(Object... pOptions) throws Exception {
    return fCachedSrcContent.createAsFile(pOptions);
  }

  @Override
  public boolean createAsFolder(Object... pOptions) throws Exception {
    return fCachedSrcContent.createAsFolder(pOptions);
  }

  @Override
  public long getContentSize() {
    return fCachedSrcContent.getContentSize();
  }

  @Override
  public int getContentStatus() {
    return fCachedSrcContent.getContentStatus();
  }

  @Override
  public String getContentType() {
    return fCachedSrcContent.getContentType();
  }

  @Override
  public long getLastModif() {
    return fCachedSrcContent.getLastModif();
  }

  @Override
  public long getTreeLastModif() {
    return fCachedSrcContent.getTreeLastModif();
  }

  @Override
  public List<String> listChildrenNames(List pListToAppend, int pStatusChildren) {
    return fCachedSrcContent.listChildrenNames(pListToAppend, pStatusChildren);
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    return fCachedSrcContent.newInputStream(pEnsureBuffered);
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    return fCachedSrcContent.newOutputStream(pEnsureBuffered);
  }

  @Override
  public boolean removeSrc() throws Exception {
    return fCachedSrcContent.removeSrc();
  }
}
