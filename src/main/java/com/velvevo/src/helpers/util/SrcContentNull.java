/*
 * Content that holds nothing: no streams, no child listing, empty name, size and tree time 0,
 * status -1, and every create or remove request returns false.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.helpers.base.SrcContentBase;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SrcContentNull extends SrcContentBase {

  @Override
  public List listChildrenNames(List pListToAppend, int pStatusChilds) {
    // Null rather than an empty list, which SrcNodeFrontEnd.listChildrenNodes in turn reports as
    // null.
    return null;
  }

  @Override
  public long getTreeLastModif() {
    return 0;
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    return null;
  }

  @Override
  public String getContentName() {
    return "";
  }

  @Override
  public long getContentSize() {
    return 0;
  }

  @Override
  public int getContentStatus() {
    // -1 is also the status SrcContentTransform reports when its transform yields no stream.
    return -1;
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) {
    return null;
  }

  @Override
  public boolean createAsFile(Object... pOptions) {
    return false;
  }

  @Override
  public boolean createAsFolder(Object... pOptions) {
    return false;
  }

  @Override
  public boolean removeSrc() {
    return false;
  }

  @Override
  public String toString() {
    return "<srcContent type=\"null\"/>";
  }

}
