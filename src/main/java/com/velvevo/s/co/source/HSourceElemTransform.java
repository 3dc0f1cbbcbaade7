/*
 * Presents another element as a read-only file whose content is that element's output under fixed
 * transform parameters. Each read runs the transform again. The size is found once by streaming
 * the output into a byte counter, and the status depends on that first run. A further transform
 * asked of this element is chained after its own.
 */
package com.velvevo.s.co.source;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.stream.HOutputStreamCounter;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;

public class HSourceElemTransform extends HSourceElemFile {

  protected HTransformParams fTransform = null;

  protected IHSourceElem fElem = null;

  // -1 : not computed yet, -2 : the transformation produced no stream
  protected int fSize = -1;

  public HSourceElemTransform(final IHSourceElem pElem, final HTransformParams pParams) {
    fElem = pElem;
    fTransform = pParams;
  }

  @Override
  public InputStream hGetInputStream() throws Exception {
    // Every call runs the transform again, so each reader gets fresh output; dates come straight
    // from the wrapped element.
    final IHStream vStream = fElem.hTransform(fTransform);
    return (vStream != null) ? vStream.hGetInputStream(true) : null;
  }

  @Override
  public long hGetLastModifWithChilds() throws Exception {
    return fElem.hGetLastModifWithChilds();
  }

  @Override
  public long hGetLastModif() throws Exception {
    return fElem.hGetLastModif();
  }

  @Override
  public int hGetSize() throws Exception {
    // The first call writes the whole output into a counter and caches the byte count, so 1200
    // bytes of output gives 1200 from then on. When the transform gives no stream, the cache holds
    // -2 and 0 is returned.
    if (fSize == -1) {
      final IHStream vStream = fElem.hTransform(fTransform);
      if (vStream != null) {
        final HOutputStreamCounter vCounter = new HOutputStreamCounter();
        vStream.hWriteIn(vCounter);
        vStream.hClose();
        fSize = vCounter.hGetLength();
        return fSize;
      }
      fSize = -2;
    }
    return (fSize == -2) ? 0 : fSize;
  }

  @Override
  public IHStream hTransform(final HTransformParams pTransform) throws Exception {
    // The parameters are cloned so fTransform keeps its own chain. The new step is appended and
    // the whole chain is applied to the wrapped element in one pass.
    final HTransformParams vParams = fTransform.hClone();
    vParams.hAddNextTransformAtEnd(pTransform);
    return fElem.hTransform(vParams);
  }

  // -1 : not existing, 1 : file
  @Override
  public int hGetStatus() throws Exception {
    // Finding the status may run the whole transform once to learn the size; a transform with no
    // output makes the element count as not existing (-1).
    if (fSize == -1) {
      hGetSize();
    }
    return (fSize == -2) ? -1 : 1;
  }

  @Override
  public String hGetContentType() throws Exception {
    // Defers to the inherited default, which gives null.
    return super.hGetContentType();
  }
}
