/*
 * Exposes one location of an IHSourceServer as a node of the relative source tree. The node holds
 * the back-end URI and looks up the matching element through hRefresh, which wInit calls. Content,
 * listing, status and creation calls are forwarded to that stored element. Children are new nodes
 * whose back-end URI adds "/name" and which share this node's stock space.
 */
package com.velvevo.s.co.sourcerel;

import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.co.source.IHSourceServer;
import com.velvevo.s.co.source.IHStockSpace;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class WSourceRelFrontEnd extends WSourceRel {
  
  protected IHSourceServer fBackEnd = null;
  
  protected String fBackEndUri = null;
  
  /**
   * Null until wInit or hRefresh runs; each refresh replaces it with a new lookup of fBackEndUri.
   */
  protected IHSourceElem fSourceElem = null;

  public WSourceRelFrontEnd(IHSourceServer pBackEnd, String pUriBackEnd) {
    super();
    fBackEnd = pBackEnd;
    // A null back-end URI becomes the empty string, so a root node's children get back-end URIs
    // such as "/docs".
    fBackEndUri = (pUriBackEnd == null ? "" : pUriBackEnd);
  }

  public WSourceRelFrontEnd(IHSourceServer pBackEnd, String pUriBackEnd, IHAliasResolver pAlias) {
    super(pAlias);
    fBackEnd = pBackEnd;
    fBackEndUri = (pUriBackEnd == null ? "" : pUriBackEnd);
  }
  
  protected IWSourceRel wGetChild(String pName) throws Exception {
    // The child is initialised with this node as parent, so its own element is looked up before it
    // is returned.
    return new WSourceRelFrontEnd(fBackEnd, new StringBuilder(fBackEndUri.length() + 1 + pName.length()).append(fBackEndUri).append('/').append(pName)
        .toString()).wInit(fStockSpace, this);
  }

  public IWSourceRel wInit(IHStockSpace pSpace, IWSourceRel pParent) throws Exception {
    // Refreshing here means every initialised node, including each child made by wGetChild,
    // already has its element.
    super.wInit(pSpace, pParent);
    hRefresh();
    return this;
  }

  protected String wGetName() {
    // The name is the last back-end segment: "/docs/a.txt" gives "a.txt", and a URI without '/' is
    // returned whole.
    int vOffs = fBackEndUri.lastIndexOf('/');
    if (vOffs >= 0) return fBackEndUri.substring(vOffs + 1);
    return fBackEndUri;
  }

  public int hGetRights() throws Exception {
    return fSourceElem.hGetRights();
  }

  public InputStream hGetInputStream() throws Exception {
    return fSourceElem.hGetInputStream();
  }
  
  public OutputStream hGetOutputStream() throws Exception {
    return fSourceElem.hGetOutputStream();
  }
  
  public OutputStream hGetOutputStreamAppend() throws Exception {
    return fSourceElem.hGetOutputStreamAppend();
  }

  public List hGetNameChilds(int pStatusChilds, IHSourceFilterName pFilter) throws Exception {
    return fSourceElem.hGetNameChilds(pStatusChilds, pFilter);
  }
  
  public long hGetLastModifWithChilds() throws Exception {
    return fSourceElem.hGetLastModifWithChilds();
  }
  
  public int hGetSize() throws Exception {
    return fSourceElem.hGetSize();
  }
  
  public int hGetStatus() throws Exception {
    return fSourceElem.hGetStatus();
  }
  
  public String hGetUrlFileFormat() throws Exception {
    return fSourceElem.hGetUrlFileFormat();
  }
  
  public String hGetUrlHttpFormat() throws Exception {
    return fSourceElem.hGetUrlHttpFormat();
  }
  
  public boolean hNewFile() throws Exception {
    return fSourceElem.hNewFile();
  }
  
  public boolean hNewFolder() throws Exception {
    return fSourceElem.hNewFolder();
  }
  
  public boolean hRemove() throws Exception {
    return fSourceElem.hRemove();
  }
  
  public IHStream hTransform(HTransformParams pTransform) throws Exception {
    return fSourceElem.hTransform(pTransform);
  }
  
  public void hRefresh() throws Exception {
    fSourceElem = fBackEnd.hFindElemByUri(fBackEndUri);
  }
  
}
