/*
 * Presents a back-end server's node under a given URI, fetching its content once at construction
 * and answering content calls from that cached copy until refresh replaces it. Aspect lookups try
 * the base class, then the refresh aspect, then the cached content. Only aspects that neither read
 * nor write content, properties or meta nor resolve paths fall through to the back-end server.
 * Child and URI lookups build new front-end nodes on the same server, each querying the back end
 * for its own content when created.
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

/**
 * A reusable helper to help implement a FrontEnd server (SrcServer at least) : the helper caches the content found
 * in the BackEnd and delegates to it.
 */
public class SrcNodeFrontEnd extends SrcNodeBase implements ISrcNode, IRefreshAspect {

  /**
   * The backEnd server. That is supposed to support find methods (findNode and findContent)
   */
  protected ISrcServer fBackEndServer = null;

  /**
   * The buffered MetaContent */
  protected ISrcContent fCachedSrcContent = null;

  // Constructeurs

  public SrcNodeFrontEnd(final ISrcServer pBackEndServer, final String pUri) {
    this.fBackEndServer = pBackEndServer;
    this.fUri = pUri;
    // Done eagerly, so every node construction, including those made by findNodeChild and
    // listChildrenNodes, costs one back-end lookup.
    this.fCachedSrcContent = this.fBackEndServer.findContentByUri(this.fUri);
  }

  @Override
  public Object getAspect(final ISrcAspectDef pDefinition) {
    final Object vResult = super.getAspect(pDefinition);
    if (vResult != null) {
      return vResult;
    }
    if (pDefinition == IRefreshAspect.TYPE) {
      return this;
    }
    // Bijective definitions are answered only by the base class or the refresh aspect, never by
    // the cached content or the back end.
    if (pDefinition.isBijection()) {
      return null;
    }
    Object vResult2 = this.fCachedSrcContent.getAspect(pDefinition);
    if (vResult2 != null) {
      return vResult2;
    }
    if (pDefinition.canReadContent() || pDefinition.canReadProperties() || pDefinition.canReadMeta() || pDefinition.canResolvePath()
        || pDefinition.canWriteContent() || pDefinition.canWriteMeta() || pDefinition.canWriteProperties()) {
      return null;
    }
    return this.fBackEndServer.getAspect(pDefinition);
  }

  @Override
  public ISrcContent findContentByUri(final String pUri) {
    // Not cached: each call goes straight to the back end.
    return this.fBackEndServer.findContentByUri(pUri);
  }

  @Override
  public ISrcNode findNodeChild(final String pChildName) {
    return new SrcNodeFrontEnd(this.fBackEndServer, this.fUri + "/" + pChildName);
  }

  @Override
  public ISrcNode findNodeByUri(final String pUri) {
    return new SrcNodeFrontEnd(this.fBackEndServer, pUri);
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
    // Names come from the cached content with status argument 0, so children added on the back end
    // since construction or the last refresh are not seen.
    final List<String> vListContent = this.fCachedSrcContent.listChildrenNames(null, 0);
    // A null listing is passed on as null, unlike an empty one.
    if (vListContent == null) {
      return null;
    }
    if (vListContent.size() == 0) {
      // An empty listing returns pListToAppend, or a shared empty list when none is given.
      return pListToAppend != null ? pListToAppend : Collections.<ISrcNode>emptyList();
    }
    if (pListToAppend == null) {
      pListToAppend = new ArrayList<ISrcNode>(vListContent.size());
    }
    final StringBuilder vSb = new StringBuilder(this.fUri.length() + 128);
    vSb.append(this.fUri);
    vSb.append('/');
    // Example: fUri "/a" and names b, c; the prefix "/a/" is kept, each name is appended, and
    // truncating back to offset 3 yields "/a/b" then "/a/c".
    final int vOffsetStartName = vSb.length();
    for (final String vName : vListContent) {
      vSb.append(vName);
      pListToAppend.add(findNodeByUri(vSb.toString()));
      vSb.setLength(vOffsetStartName);
    }
    return pListToAppend;
  }

  // IRefreshAspect implementation
  @Override
  public boolean refresh() {
    final ISrcContent vNewContent = SrcFeatureRefresh.refreshContentFromServer(this.fBackEndServer, this.fUri, this.fCachedSrcContent);
    // When no new content comes back the old cache is kept and false is returned.
    if (vNewContent == null) {
      return false;
    }
    this.fCachedSrcContent = vNewContent;
    return true;
  }

  // Délégation vers CachedSrcContent
  @Override
  public boolean createAsFile(final Object... pOptions) {
    // This and the delegations below act on the cached content object, so results reflect the
    // state fetched at construction or at the last refresh.
    return this.fCachedSrcContent.createAsFile(pOptions);
  }

  @Override
  public boolean createAsFolder(final Object... pOptions) {
    return this.fCachedSrcContent.createAsFolder(pOptions);
  }

  @Override
  public long getContentSize() {
    return this.fCachedSrcContent.getContentSize();
  }

  @Override
  public int getContentStatus() {
    return this.fCachedSrcContent.getContentStatus();
  }

  @Override
  public String getContentType() {
    return this.fCachedSrcContent.getContentType();
  }

  @Override
  public long getLastModif() {
    return this.fCachedSrcContent.getLastModif();
  }

  @Override
  public long getTreeLastModif() {
    return this.fCachedSrcContent.getTreeLastModif();
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public List<String> listChildrenNames(final List pListToAppend, final int pStatusChildren) {
    return this.fCachedSrcContent.listChildrenNames(pListToAppend, pStatusChildren);
  }

  @Override
  public InputStream newInputStream(final boolean pEnsureBuffered) throws Exception {
    return this.fCachedSrcContent.newInputStream(pEnsureBuffered);
  }

  @Override
  public OutputStream newOutputStream(final boolean pEnsureBuffered) throws Exception {
    return this.fCachedSrcContent.newOutputStream(pEnsureBuffered);
  }

  @Override
  public boolean removeSrc() {
    return this.fCachedSrcContent.removeSrc();
  }
}
