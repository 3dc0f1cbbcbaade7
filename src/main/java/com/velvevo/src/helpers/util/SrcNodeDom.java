/*
 * Serves an in-memory DOM document as a childless node: the cached-object aspect hands out the
 * Document itself, while the byte view is the document serialized as UTF-8 XML. The serialized
 * bytes are held through a weak reference and rebuilt from the current document whenever they have
 * been reclaimed. The name comes from the last URI segment, and every lookup of other nodes or
 * content returns the NULL instances.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.helpers.base.SrcContentFileBase;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import org.w3c.dom.Document;

/**
 * A SrcNode from a DOM
 */
public class SrcNodeDom extends SrcContentFileBase implements ISrcNode, ICachedObjectAspect {

	protected String fUri;
  protected Document fDoc;
  /**
   * Weak, so the garbage collector may drop the serialized copy once nothing else holds it; a held
   * copy reflects the document as it was when serialized.
   */
  protected WeakReference<OutputStreamBlob> fContent;

  public SrcNodeDom(Document pDoc, String pUri) {
    super();
    this.fDoc = pDoc;
    this.fUri = pUri;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    if(pDefinition == SrcFeatureCachedObjects.DOM_ASPECT_TYPE) {
      return (T)this;
    } else {
      return super.getAspect(pDefinition);
    }
  }

  @Override
  public String getSrcUri() {
    return this.fUri;
  }

  @Override
  public String getSrcName() {
    return getContentName();
  }

  @Override
  public String getContentName() {
    if(this.fUri != null) {
      // Example: "/docs/a.xml" gives "a.xml", "a.xml" with no slash gives itself, and a null URI
      // gives null.
      int vOffset = this.fUri.lastIndexOf('/');
      if(vOffset >= 0) {
        return this.fUri.substring(vOffset + 1);
      } else {
        return this.fUri;
      }
    } else {
      return null;
    }
  }

  @Override
  public long getContentSize() {
    // Size and stream both go through getContent, so whichever runs first triggers serialization.
    return getContent().getLength();
  }

  @Override
  public InputStream newInputStream(final boolean pEnsureBuffered) throws Exception {
    return getContent().getInputStream(false);
  }

  @SuppressWarnings("rawtypes")
  @Override
  public Object getCachedObject(final ISrcAspectDef<ICachedObjectAspect> pCacheDef, final boolean pCheckUpdates) throws Exception {
    // The arguments are ignored; the live Document is returned, not a copy.
    return this.fDoc;
  }

  protected IBlob getContent() {
    OutputStreamBlob vContent = this.fContent != null ? this.fContent.get() : null;
    if(vContent == null) {
      vContent = new OutputStreamBlob();
      try {
        final OutputFormat vOutputFormat = new OutputFormat("xml", "UTF-8", false);
        vOutputFormat.setPreserveSpace(true);
        new XMLSerializer(vContent, vOutputFormat).asDOMSerializer().serialize(this.fDoc);
        vContent.close();
      } catch(final Exception e) {
        LogMgr.publishException(e);
        try {
          vContent.close();
        } catch(final Exception e2) {
          LogMgr.publishException(e2);
        }
      }
      this.fContent = new WeakReference<OutputStreamBlob>(vContent);
    }
    return vContent;
  }

  @Override
  public ISrcContent findContentByUri(final String pUri) {
    return ISrcContent.NULL;
  }

  @Override
  public ISrcNode findNodeChild(final String pChildName) {
    return ISrcNode.NULL;
  }

  @Override
  public ISrcNode findNodeByUri(final String pUri) {
    return ISrcNode.NULL;
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
    // Returned unchanged, possibly null, since this node has no children.
    return pListToAppend;
  }
}
