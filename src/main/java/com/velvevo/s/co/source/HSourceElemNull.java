/*
 * Stands for an element that does not exist, so lookups can return it in place of null. It reports
 * status -1, has no content or outputs, size 0 and a last-modified time of 0. Every change is
 * refused by returning false, and only rights bit 128 is granted.
 */
package com.velvevo.s.co.source;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class HSourceElemNull extends HSourceElem {

  @Override
  public List hGetNameChilds(final int pStatusChilds, final IHSourceFilterName pFilter) throws Exception {
    // Returns null, not an empty list, so callers must check before iterating.
    return null;
  }

  @Override
  public long hGetLastModifWithChilds() throws Exception {
    // 0, unlike the -1 returned by the file and folder bases.
    return 0;
  }

  @Override
  public InputStream hGetInputStream() throws Exception {
    return null;
  }

  @Override
  public int hGetSize() throws Exception {
    return 0;
  }

  // -1 : not existing
  @Override
  public int hGetStatus() throws Exception {
    return -1;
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
  public int hGetRights() throws Exception {
    // Only bit 128 is set, so hIsAllowed passes just for requests of 0 or 128.
    return 128;
  }
}
