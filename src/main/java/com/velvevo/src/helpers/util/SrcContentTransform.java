/*
 * Wraps a content and exposes the result of running a transform chain over it, with streams, size
 * and status taken from the transformed bytes. Size is found once by running the whole transform
 * into a byte counter, and that cached count also steers the reported status. The wrapper acts as
 * its own one-entry server, resolving only the empty URI.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.transform.ITransformAspect;
import com.velvevo.src.feature.transform.SrcFeatureTransform;
import com.velvevo.src.helpers.base.SrcContentWrapper;

import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.stream.bytes.OutputStreamCounter;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformContentException;

import java.io.InputStream;

public class SrcContentTransform extends SrcContentWrapper implements ITransformAspect, ISrcServer {

  // ATTRIBUTS
  protected TfmParams fTransform = null;
  /**
   * -1 means not yet computed, -2 means the transform produced no stream, any other value is the
   * cached byte count.
   */
  protected long fComputedSize = -1;

  // CONSTRUCTEUR
  public SrcContentTransform(final ISrcContent pElem, final TfmParams pParams) {
    super(pElem);
    this.fTransform = pParams;
  }

  // ASPECTS

  @Override
  protected Object getAspectForThis(final ISrcAspectDef pDefinition) {
    if (pDefinition == ISrcContent.TYPE) {
      return this;
    }
    if (pDefinition == ITransformAspect.TYPE) {
      return this;
    }
    if (pDefinition == ISrcServer.TYPE) {
      return this;
    }
    // Dans tous les cas où l'on peut lire le contenu, on transformera ce dernier
    if (pDefinition.canReadContent()) {
      // Returning null here keeps read-capable aspects from reaching super.getAspectForThis.
      return null;
    }
    return super.getAspectForThis(pDefinition);
  }


  // ISRCCONTENT IMPLEMENTATION

  @Override
  public InputStream newInputStream(final boolean pEnsureBuffered) throws Exception {
    // Reruns the transform on every call; the size cache is neither used nor filled here.
    final IByteStream vStream = SrcFeatureTransform.transformContent(getSubSrcNode(), this.fTransform);
    return vStream != null ? vStream.getInputStream(true) : null;
  }

  @Override
  public long getContentSize() {
    // Example: a first call whose transform yields 1200 bytes stores 1200, and later calls return
    // it without transforming; a null stream stores -2 and the size reads as 0.
    if (this.fComputedSize == -1) {
      try {
        final IByteStream vStream = SrcFeatureTransform.transformContent(getSubSrcNode(), this.fTransform);
        if (vStream != null) {
          final OutputStreamCounter vCounter = new OutputStreamCounter();
          vStream.writeIn(vCounter);
          vStream.closeStream();
          this.fComputedSize = vCounter.getLength();
          return this.fComputedSize;
        } else {
          this.fComputedSize = -2;
        }
      } catch (final Exception e) {
        // The method declares no checked exceptions, so failures leave wrapped by
        // TunneledException.
        throw TunneledException.wrap(e);
      }
    }
    return this.fComputedSize == -2 ? 0 : this.fComputedSize;
  }

  // ITRANSFORMASPECT IMPLEMENTATION
  @Override
  public IByteStream transform(final TfmParams pTransform) throws TransformContentException, Exception {
    // pTransform is appended to a clone of fTransform, not to fTransform itself.
    final TfmParams vParams = this.fTransform.cloneTfmParams(true);
    vParams.addNextTransformAtEnd(pTransform);
    return SrcFeatureTransform.transformContent(getSubSrcNode(), vParams);
  }

  @Override
  public int getContentStatus() {
    // Depends on whether getContentSize has run; before that the status comes from the wrapped
    // content.
    if (this.fComputedSize == -2) {
      return -1;
    } else if (this.fComputedSize >= 0) {
      return 1;
    } else {
      return super.getContentStatus();
    }
  }

  // SRCSERVER
  @Override
  public final ISrcContent findContentByUri(final String pUri) {
    assert pUri != null;
    // With assertions off, a null URI passes the assert and also gets ISrcContent.NULL.
    if (pUri != null && pUri.length() == 0) {
      return this;
    } else {
      return ISrcContent.NULL;
    }
  }
}
