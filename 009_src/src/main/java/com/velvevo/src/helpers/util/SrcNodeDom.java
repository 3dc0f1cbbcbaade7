/*
 * Presents an in-memory DOM Document as a childless source node whose bytes come from serializing
 * the document on demand. getContentSize and newInputStream both go through getContent, which
 * keeps the serialized blob only weakly, so it may be rebuilt after garbage collection.
 * getCachedObject hands out the Document itself.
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
import eu.velvevo.xml.serializer.xerces.OutputFormat;
import eu.velvevo.xml.serializer.xerces.impl.XMLSerializer;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import org.w3c.dom.Document;

public class SrcNodeDom extends SrcContentFileBase implements ISrcNode, ICachedObjectAspect {

   protected String fUri;
   protected Document fDoc;
   /**
    * Held weakly so the serialized bytes can be reclaimed; getContent serializes fDoc again when
    * the referent is gone.
    */
   protected WeakReference<OutputStreamBlob> fContent;

   public SrcNodeDom(Document pDoc, String pUri) {
      fDoc = pDoc;
      fUri = pUri;
   }

   @Override
   public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
      // Identity comparison: only this exact DOM aspect definition object yields the node itself,
      // and the cast to T is unchecked.
      if (pDefinition == SrcFeatureCachedObjects.DOM_ASPECT_TYPE) {
         return (T) this;
      }
      return super.getAspect(pDefinition);
   }

   @Override
   public String getSrcUri() {
      return fUri;
   }

   @Override
   public String getContentName() {
      if (fUri != null) {
         // Keeps the text after the last slash: "docs/a/page.xml" gives "page.xml", a URI without
         // a slash is returned whole, and one ending in "/" gives an empty string.
         int vOffset = fUri.lastIndexOf('/');
         if (vOffset >= 0) {
            return fUri.substring(vOffset + 1);
         } else {
            return fUri;
         }
      }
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
   public <T> SrcFeatureCachedObjects.CachedObject<T> getCachedObject(ISrcAspectDef<ICachedObjectAspect> pCacheDef, boolean pCheckUpdates) {
      // Both arguments are ignored; fDoc is wrapped with getLastModif(), and a new wrapper is made
      // on each call.
      return new SrcFeatureCachedObjects.CachedObject<T>(fDoc, getLastModif());
   }

   protected IBlob getContent() {
      OutputStreamBlob vContent = fContent != null ? fContent.get() : null;
      if (vContent == null) {
         vContent = new OutputStreamBlob();
         try {
            // Output is XML in UTF-8 without indenting, and preserveSpace keeps whitespace instead
            // of wrapping text.
            OutputFormat vOutputFormat = new OutputFormat("xml", "UTF-8", false);
            vOutputFormat.setPreserveSpace(true);
            new XMLSerializer(vContent, vOutputFormat).asDOMSerializer().serialize(fDoc);
            vContent.close();
         } catch (Exception e) {
            LogMgr.publishException(e);
            try {
               vContent.close();
            } catch (Exception ee) {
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

	/**
	 * Nothing is appended, and the caller's list comes back unchanged.
	 */
	@Override
	public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
		return pListToAppend;
	}

	@Override
	public String getSrcName() {
		return getContentName();
	}

}
