/*
 * Stands for a node with no content: all three lookups give the NULL sentinels, while listings and
 * streams give null. Creation and removal report false, and status -1 is neither the 1 nor the 2
 * that ZipperSrc handles as file and folder. SrcNodeOneShot extends it and overrides only its
 * stream, status, size, date and type getters.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.base.SrcNodeBase;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SrcNodeNull extends SrcNodeBase {

  public SrcNodeNull() {
  }
  
  @Override
  public ISrcContent findContentByUri(String pUri) throws Exception {
    // pUri must be non-null, but with assertions disabled a null still gets the NULL sentinel.
    assert pUri != null;
    return ISrcContent.NULL;
  }

  @Override
  public ISrcNode findNodeChild(String pChildName) throws Exception {
    return ISrcNode.NULL;
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) throws Exception {
    assert pUri != null;
    return ISrcNode.NULL;
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) throws Exception {
    // Gives null rather than pListToAppend, so a caller's list comes back as null with nothing
    // appended.
    return null;
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    return null;
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    return null;
  }

  @Override
  public List listChildrenNames(List pListToAppend, int pStatusChilds) throws Exception {
    return null;
  }

  @Override
  public long getLastModifWithChildren() throws Exception {
    return -1L;
  }
  
  @Override
  public int getContentSize() throws Exception {
    return 0;
  }
  
  @Override
  public int getContentStatus() throws Exception {
    return -1;
  }

  @Override
  public boolean createAsFile() throws Exception {
    return false;
  }

  @Override
  public boolean createAsFolder() throws Exception {
    return false;
  }

  @Override
  public boolean removeSrc() throws Exception {
    return false;
  }

}
