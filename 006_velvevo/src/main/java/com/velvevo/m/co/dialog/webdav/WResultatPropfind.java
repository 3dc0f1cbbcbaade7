/*
 * Writes the per-resource part of a WebDAV PROPFIND multistatus XML body. Resources are collected
 * through hAddResource or the live list from hGetListRessources, and xWriteResponses walks them in
 * insertion order. Each resource becomes one response element holding its encoded href and a
 * single propstat with the present properties and a 200 status. fOnlyNames switches every present
 * property to an empty element, so the reply carries property names without values. Dates are
 * formatted through one static formatter that is shared by all instances and locked on each use.
 */
package com.velvevo.m.co.dialog.webdav;

import com.velvevo.s.fw.util.xml.IHXmlWriter;
import com.velvevo.s.fw.utils.HCharSeqUtil;
import com.velvevo.s.fw.utils.HUrl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WResultatPropfind extends WResultatMultiStatus {
  
  /**
   * Locale.US keeps day and month names in English whatever the server's default locale, and the
   * static block pins the zone to GMT.
   */
  protected static final SimpleDateFormat sModifDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
  
  static {
    sModifDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
  }
  
  private static String xFormatDate(Date pDate) {
    // SimpleDateFormat keeps mutable parsing state, so the single shared instance is locked to
    // stop concurrent responses from corrupting each other's output.
    synchronized (sModifDateFormat) {
      return sModifDateFormat.format(pDate);
    }
  }
  
  /**
   * Raw list that must hold only IHWebdavResource objects, because xWriteResponses casts every
   * element and would throw ClassCastException on anything else.
   */
  protected ArrayList fResources = null;
  boolean fOnlyNames = false;
  
  public WResultatPropfind(){
    fResources = new ArrayList();
  }
  public WResultatPropfind(int pNbResources){
    fResources = new ArrayList(pNbResources);
  }
  
  public List hGetListRessources() {
    return fResources;
  }
  
  public void hSetOnlyNames(boolean pOnlyNames){
    fOnlyNames = pOnlyNames;
  }
  
  public void hAddResource(IHWebdavResource pRes){
    fResources.add(pRes);
  }
  
  public int hGetSize(){
    return fResources.size();
  }
  
  public void xWriteResponses(IHXmlWriter pWriter) throws Exception {
    for(int i = 0; i < fResources.size(); i++){
      IHWebdavResource vResource = (IHWebdavResource)fResources.get(i);
      pWriter.hWriteOpenTag("response");
      // The path is encoded with the encoding field inherited from the parent class.
      String vUrl = HUrl.hEncode(vResource.hGetPath(), fEncoding);
      pWriter.hWriteTag("href", vUrl);
      pWriter.hWriteOpenTag("propstat");
      pWriter.hWriteOpenTag("prop");
      String vVal = null;
      Date vDate = null;
      vVal = vResource.hGetResourceType();
      // A null type omits the element. Only the value "collection" with fOnlyNames false yields a
      // nested collection child, and any other non-null type gives an empty resourcetype.
      if(vVal != null){
        if(fOnlyNames ||  !"collection".equals(vVal)) pWriter.hWriteEmptyTag("resourcetype");
        else{
          pWriter.hWriteOpenTag("resourcetype");
          pWriter.hWriteEmptyTag("collection");
          pWriter.hWriteCloseTag("resourcetype");
        }
      }
      vVal = vResource.hGetDisplayName();
      if(vVal != null){
        if(fOnlyNames) pWriter.hWriteEmptyTag("displayname");
        else pWriter.hWriteTag("displayname", vVal);
      }
      vDate = vResource.hGetCreationDate();
      if(vDate != null){
        if(fOnlyNames) pWriter.hWriteEmptyTag("creationdate");
        else pWriter.hWriteTag("creationdate", xFormatDate(vDate));
      }
      vDate = vResource.hGetModifDate();
      if(vDate != null){
        if(fOnlyNames) pWriter.hWriteEmptyTag("getlastmodified");
        else pWriter.hWriteTag("getlastmodified", xFormatDate(vDate));
      }
      int vLength = vResource.hGetContentLength();
      // A negative length omits the property, while zero is still written as "0".
      if(vLength >= 0){
        if(fOnlyNames) pWriter.hWriteEmptyTag("getcontentlength");
        else pWriter.hWriteTag("getcontentlength", HCharSeqUtil.hGetIntToString(vLength));
      }
      pWriter.hWriteCloseTag("prop");
      // A single success status covers the whole prop block, since only properties with a value
      // were written.
      pWriter.hWriteTag("status", "HTTP/1.1 200 OK");
      pWriter.hWriteCloseTag("propstat");
      pWriter.hWriteCloseTag("response");
    }
  }
}
