/*
 * Supplies the defaults for a single read-only file entry. It reports status 1 and has no children
 * or last-modified time. It gives no output streams, URLs or transform, refuses creation and
 * removal by returning false, and resolves only an empty path to itself. Subclasses supply the
 * input stream and size.
 */
package com.velvevo.s.co.source;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

public abstract class HSourceElemFile extends HSourceElem implements IHSourceServer {

  @Override
  public List hGetNameChilds(final int pStatusChilds, final IHSourceFilterName pFilter) throws Exception {
    // A file has no children; the shared immutable empty list is returned whatever the status
    // filter.
    return Collections.EMPTY_LIST;
  }

  @Override
  public long hGetLastModifWithChilds() throws Exception {
    // -1 means no last-modified time is known; hGetLastModif inherits it through HSourceElem.
    return -1;
  }

  // 1 : file
  @Override
  public int hGetStatus() throws Exception {
    return 1;
  }

  @Override
  public IHStream hTransform(final HTransformParams pTransform) throws Exception {
    return null;
  }

  @Override
  public String hGetUrlFileFormat() throws Exception {
    return null;
  }

  @Override
  public String hGetUrlHttpFormat() throws Exception {
    return null;
  }

  @Override
  public OutputStream hGetOutputStream() throws Exception {
    return null;
  }

  @Override
  public OutputStream hGetOutputStreamAppend() throws Exception {
    return null;
  }

  @Override
  public boolean hNewFile() throws Exception {
    return false;
  }

  @Override
  public boolean hNewFolder() throws Exception {
    return false;
  }

  @Override
  public boolean hRemove() throws Exception {
    return false;
  }

  @Override
  public IHSourceElem hFindElemByUri(final String pUri) throws Exception {
    // A null or empty path names this file itself. Any other path points below a file and gives
    // the NULL element.
    if ((pUri == null) || pUri.length() == 0)
      return this;
    return IHSourceElem.NULL;
  }

  @Override
  public void hRefresh() throws Exception {
  }
}
