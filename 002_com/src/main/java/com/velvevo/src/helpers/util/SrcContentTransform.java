/*
 * Presents the content of a wrapped node after a transformation described by HTransformParams, by
 * running SrcFeatureTransform.transformContent on the sub node each time bytes or a chained
 * transform are asked for. The size is computed once, by streaming the whole result into a byte
 * counter, and cached in fComputedSize; getContentStatus reads that same cache. The object answers
 * as its own content, transform and server aspect, hides content-reading aspects of the sub node,
 * and resolves only the empty URI, to itself.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.TransformContentException;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.transform.ITransformAspect;
import com.velvevo.src.feature.transform.SrcFeatureTransform;
import com.velvevo.src.helpers.base.SrcContentWrapper;

import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.stream.bytes.OutputStreamCounter;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.InputStream;

/**
 * <p><code>SrcContentTransform</code> implements a transformed content.
 * <p>Aspects from the underlying node are transparently
 * shared with the clients of the transformed content object
 * (but only if the aspects are not related to the content and so
 * not compatible with the transformation object).
 *
 */
public class SrcContentTransform extends SrcContentWrapper implements ITransformAspect,ISrcServer {
	
	protected HTransformParams fTransform = null;
  /**
   * Size cache: -1 means not yet computed, -2 means the transformation gave no stream, and any
   * value of 0 or more is the byte length of the result.
   */
  protected int fComputedSize = -1;

	public SrcContentTransform(ISrcContent pElem, HTransformParams pParams) {
		super(pElem);
		fTransform = pParams;
	}

  @Override
  protected Object getAspectForThis(ISrcAspectDef pDefinition) {
    if(pDefinition == ISrcContent.TYPE)
      return this;
    else if(pDefinition == ITransformAspect.TYPE)
      return this;
    else if(pDefinition == ISrcServer.TYPE)
      return this;
    else if(pDefinition.canReadContent())
      return null;
    return super.getAspectForThis(pDefinition);
  }

	@Override
	public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
		// The transformation runs again on every call; nothing from getContentSize is reused.
		IByteStream vStream = SrcFeatureTransform.transformContent(getSubSrcNode(), fTransform);
		return vStream != null ? vStream.getInputStream(true) : null;
	}

  @Override
  public long getContentSize() {
    // The whole transformed output is written into an OutputStreamCounter only to count its bytes.
    // A null stream stores -2, so the work is not repeated and 0 is returned.
    if(fComputedSize == -1) {
      try {
        IByteStream vStream = SrcFeatureTransform.transformContent(getSubSrcNode(), fTransform);
        if(vStream != null) {
          OutputStreamCounter vCounter = new OutputStreamCounter();
          vStream.writeIn(vCounter);
          vStream.closeStream();
          fComputedSize = vCounter.getLength();
          return fComputedSize;
        } else
          fComputedSize = -2;
      } catch(Exception e) {
        // getContentSize declares no checked exception, so failures from the transformation are
        // rethrown wrapped.
        throw TunneledException.wrap(e);
      }
    }
    return fComputedSize == -2 ? 0l : fComputedSize;
  }

  @Override
  public IByteStream transform(HTransformParams pTransform) throws TransformContentException, Exception {
    // The step is added to the result of hClone, not to fTransform, and that chain is applied to
    // the sub node.
    HTransformParams vParams = fTransform.hClone(true);
    vParams.hAddNextTransformAtEnd(pTransform);
    return SrcFeatureTransform.transformContent(getSubSrcNode(), vParams);
  }

  @Override
  public int getContentStatus() {
    // Known only after getContentSize has run: -2 maps to -1, and any computed size maps to 1.
    // Before that the wrapped content's status is used.
    if(fComputedSize == -2)
      return -1;
    else if(fComputedSize >= 0)
      return 1;
    return super.getContentStatus();
  }

  @Override
  public final ISrcContent findContentByUri(String pUri) {
    assert pUri != null;
    // Only "" resolves, to this content. Any other URI, a null one included once assertions are
    // off, gives ISrcContent.NULL.
    if(pUri != null && pUri.length() == 0)
      return this;
    return ISrcContent.NULL;
  }
}
