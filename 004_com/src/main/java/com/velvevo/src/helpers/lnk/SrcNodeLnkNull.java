/*
 * Null object for linked nodes: reads return null, 0 or -1, creations and removal return false.
 * findChild returns ISrcNodeLnk.NULL, so any path walked from it stays on this same shared
 * instance.
 */
package com.velvevo.src.helpers.lnk;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SrcNodeLnkNull extends SrcNodeLnkBase {

  @Override
  protected ISrcNodeLnk findChild(String pChildName) {
    return ISrcNodeLnk.NULL;
  }

  @Override
  protected String getOriginalContentName() {
    return "";
  }

  /**
   * Ignores the parent and returns this so the shared NULL instance never gains a parent and keeps
   * the empty uri the base constructor builds when there is no parent.
   */
  @Override
  public ISrcNodeLnk setNodeLnkParent(ISrcNodeLnk pParent) {
    return this;
  }
  
  @Override
  public ISrcNodeLnk overideContentName(String pName) {
    return this;
  }
  
  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    return null;
  }

  @Override
  public long getTreeLastModif() {
    return 0;
  }

  @Override
  public long getContentSize() {
    return 0;
  }

  @Override
  public int getContentStatus() {
    // -1 is the status the restricted front end treats as a resource that does not exist.
    return -1;
  }

  @Override
  @SuppressWarnings("rawtypes")
  public List listChildrenNames(List pListToAppend, int pStatusChilds) {
    return null;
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
  
}
