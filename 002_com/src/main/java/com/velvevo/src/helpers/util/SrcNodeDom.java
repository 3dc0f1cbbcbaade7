/*
 * Exposes an in-memory DOM Document as a leaf node whose content bytes are that document
 * serialized as XML. The serialized bytes are built on first need by getContent and kept only
 * through a weak reference, so they may be rebuilt after garbage collection. The Document itself
 * is returned unchanged through the cached-object aspect. Every child and URI lookup finds
 * nothing.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.helpers.base.SrcContentFileBase;
import com.velvevo.xerces.serialize.OutputFormat;
import com.velvevo.xerces.serialize.impl.XMLSerializer;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import org.w3c.dom.Document;

/**
 * <p>A source node exposing a {@link Document} object. Its content is the
 * document serialized as XML; the document itself is available as a cached object.
 * <p>The node has no children.
 */
public class SrcNodeDom extends SrcContentFileBase implements ISrcNode, ICachedObjectAspect {

  protected String fUri;
  protected Document fDoc;
  /**
   * Weakly held so the serialized copy can be reclaimed; getContent rebuilds it when the reference
   * has been cleared.
   */
  protected WeakReference<OutputStreamBlob> fContent;

  public SrcNodeDom (Document pDoc, String pUri) {
    fDoc = pDoc;
    fUri = pUri;
  }

  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // Only the DOM cached-object aspect is answered here, and it leads to getCachedObject, which
    // returns fDoc.
    if(pDefinition == SrcFeatureCachedObjects.DOM_ASPECT_TYPE)
      return (T) this;
    else
      return super.getAspect(pDefinition);
  }

  @Override
  public String getSrcUri() {
    return fUri;
  }

  @Override
  public String getContentName() {
    if(fUri != null) {
      // The name is the part after the last '/': "a/b/doc.xml" gives "doc.xml", "doc" gives "doc"
      // and "a/" gives "". A null URI gives null.
      int vOffset = fUri.lastIndexOf('/');
      if(vOffset >= 0)
        return fUri.substring(vOffset + 1);
      else
        return fUri;
    } else
      return null;
  }

  @Override
  public long getContentSize() {
    return getContent().getLength();
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    return getContent().getInputStream(false);
  }

  @Override
  public Object getCachedObject(ISrcAspectDef<ICachedObjectAspect> pCacheDef, boolean pCheckUpdates) throws Exception {
    // Both arguments are ignored; the document given to the constructor is always returned.
    return fDoc;
  }

  @SuppressWarnings("resource")
  protected IBlob getContent() {
    // Reuses the blob while the weak reference still holds it; otherwise the document is
    // serialized again as UTF-8 XML with space preserved.
    OutputStreamBlob vContent = fContent != null ? fContent.get() : null;
    if(vContent == null) {
      vContent = new OutputStreamBlob();
      try {
        OutputFormat vOutputFormat = new OutputFormat("xml", "UTF-8", false);
        vOutputFormat.setPreserveSpace(true);
        new XMLSerializer(vContent, vOutputFormat).asDOMSerializer().serialize(fDoc);
        vContent.close();
      } catch(Exception e) {
        // A serialization failure is only logged; the blob is still closed, cached and returned.
        LogMgr.publishException(e);
        try {
          vContent.close();
        } catch(Exception ee) {
          LogMgr.publishException(ee);
        }
      }
      fContent = new WeakReference<>(vContent);
    }
    return vContent;
  }

  @Override
  public ISrcContent findContentByUri(String pUri) {
    return ISrcContent.NULL;
  }

  @Override
  public ISrcNode findNodeChild(String pChildName) {
    return ISrcNode.NULL;
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) {
    return ISrcNode.NULL;
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
    // The given list is returned as it is, null included, since the node has no children.
    return pListToAppend;
  }

  @Override
  public String getSrcName() {
    return getContentName();
  }

}
