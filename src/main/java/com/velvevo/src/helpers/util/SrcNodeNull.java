/*
 * Stands for a node with nothing behind it: it reports status -1, size 0 and last modification -1,
 * every lookup returns the shared NULL constant, listings and streams are null, and create or
 * remove calls report false. Subclasses such as SrcNodeOneShot override only the parts they need.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.base.SrcNodeBase;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SrcNodeNull extends SrcNodeBase  {
  
  public SrcNodeNull() {
  }

  /** Si la source doit toujours répondre avec une uri donnée quel que soit l'uri qu'on lui pose : */
  public SrcNodeNull(String pUri) {
    // The fixed uri is stored in the inherited field, and the lookups below ignore the uri they
    // receive.
    super.fUri = pUri;
  }


  /* (non-Javadoc)
   * @see com.velvevo.src.ISrcContentBase#getContentStatus()
   */
  @Override
  public int getContentStatus()  {
    // -1 is neither 1 nor 2, the values ZipperSrc.xZip treats as file and folder, so such a node
    // writes no zip entry.
    return -1;
  }

  /* (non-Javadoc)
   * @see com.velvevo.src.ISrcContentBase#getContentSize()
   */
  @Override
  public long getContentSize()  {
    return 0;
  }

  /* (non-Javadoc)
   * @see com.velvevo.src.ISrcContentBase#getTreeLastModif()
   */
  @Override
  public long getTreeLastModif()  {
    return -1;
  }

  
  /* (non-Javadoc)
   * @see com.velvevo.src.ISrc#findContentByUri(java.lang.String)
   */
  @Override
  public ISrcContent findContentByUri(String pUri)  {
    // The assert is checked only when assertions are enabled; the uri itself is never used.
    assert pUri != null;
    return ISrcContent.NULL;
  }

  /* (non-Javadoc)
   * @see com.velvevo.src.ISrcNode#findNodeChild(java.lang.String)
   */
  @Override
  public ISrcNode findNodeChild(String pChildName)  {
    return ISrcNode.NULL;
  }

  /* (non-Javadoc)
   * @see com.velvevo.src.ISrcNode#findNodeByUri(java.lang.String)
   */
  @Override
  public ISrcNode findNodeByUri(String pUri)  {
    assert pUri != null;
    return ISrcNode.NULL;
  }

  /* (non-Javadoc)
   * @see com.velvevo.src.ISrcNode#listChildrenNodes(java.util.List)
   */
  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend)  {
    // Returns null without touching pListToAppend, so callers must handle null rather than expect
    // an appended list.
    return null;
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    // A null stream means no content; ZipperSrc.xZip checks for it and writes an empty entry.
    return null;
  }
  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    return null;
  }
  
  
  /* (non-Javadoc)
   * @see com.velvevo.src.ISrcNode#listChildrenNames(java.util.List, int)
   */
  @Override
  public List listChildrenNames(List pListToAppend, int pStatusChilds)  {
    return null;
  }

  @Override
  public boolean createAsFile(Object... pOptions) throws Exception  {
    // False reports that nothing was created.
    return false;
  }

  @Override
  public boolean createAsFolder(Object... pOptions) throws Exception  {
    return false;
  }

  /* (non-Javadoc)
   * @see com.velvevo.src.ISrcContentBase#removeSrc()
   */
  @Override
  public boolean removeSrc() throws Exception  {
    return false;
  }
  
}
