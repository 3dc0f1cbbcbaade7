/*
 * Writes the per-resource results of a multistatus reply. Each added HResponseCopyMoveDel becomes
 * one response element holding its hrefs, a status line and an optional description. An optional
 * URL prefix, set before hExecute, is put in front of every href.
 */
package com.velvevo.m.co.dialog.webdav;

import com.velvevo.serializer.simple.IXmlWriter;

import java.util.ArrayList;
import java.util.List;
import eu.velvevo.core.webdav.WebdavConstant;

public class WResultatCopyMoveDel extends WResultatMultiStatus {
  /**
   * Raw list of HResponseCopyMoveDel. With the no-argument constructor it is created lazily by
   * hAddResponse, so hGetResponses can return null.
   */
  protected ArrayList fResponses = null;
  protected String fUrlPrefix = null;
  
  public WResultatCopyMoveDel(){}
  
  public WResultatCopyMoveDel(int pNbResponses){
    fResponses = new ArrayList(pNbResponses);
  }

  
  public int hCountResponses() { return fResponses == null ? 0 : fResponses.size(); }
  public List hGetResponses() { return fResponses; }
  public String hGetUrlPrefix() { return fUrlPrefix; }
  public void hSetUrlPrefix(String pUrlPrefix) { this.fUrlPrefix = pUrlPrefix; }
  public void hAddResponse(HResponseCopyMoveDel pResp) {
    if(this.fResponses == null) this.fResponses = new ArrayList();
    this.fResponses.add(pResp);
  }
  
  public void xWriteResponses(IXmlWriter pWriter) throws Exception {
    if(fResponses == null) return;
    for(int i = 0; i < fResponses.size(); i++) {
      HResponseCopyMoveDel vResponse = (HResponseCopyMoveDel)fResponses.get(i);
      pWriter.writeOpenTag("response");
      // A single href is read with hGetFirstHRef; any other count walks the full list, writing one
      // href element per entry.
      if(vResponse.hCountHRef() == 1) {
        if(fUrlPrefix == null){
          pWriter.writeTag("href", vResponse.hGetFirstHRef());
        } else {
          pWriter.writeOpenTag("href");
          // Prefix and path are written as two text pieces of one element, so prefix "/dav" and
          // href "/a.txt" yield /dav/a.txt. No separator is added.
          pWriter.writeText(fUrlPrefix);
          pWriter.writeText(vResponse.hGetFirstHRef());
          pWriter.writeCloseTag("href");
        }
      }else {
        List vList = vResponse.hGetListHRef();
        for(int j = 0; j < vList.size(); j++){
          if(fUrlPrefix == null){
            pWriter.writeTag("href", (String)vList.get(j));
          } else {
            pWriter.writeOpenTag("href");
            pWriter.writeText(fUrlPrefix);
            pWriter.writeText((String) vList.get(j));
            pWriter.writeCloseTag("href");
          }
        }
      }
      pWriter.writeTag("status", WebdavConstant.getStatusText(vResponse.hGetStatus()));
      String vDesc = vResponse.hGetDescription();
      if(vDesc != null) pWriter.writeTag("responsedescription", vDesc);
      pWriter.writeCloseTag("response");
    }
  }
}
