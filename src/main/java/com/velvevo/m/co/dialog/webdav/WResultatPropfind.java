/*
 * Writes the PROPFIND part of a multistatus reply. Each added IHWebdavResource becomes one
 * response with its URL-encoded path and a single propstat holding resource type, display name,
 * creation and modification dates and content length, all reported with status 200. With
 * hSetOnlyNames(true) the same properties are listed as empty elements, naming them without
 * values. The path encoding uses fEncoding, which the base hExecute sets before calling
 * xWriteResponses.
 */
package com.velvevo.m.co.dialog.webdav;

import com.velvevo.s.fw.utils.HUrl;
import com.velvevo.serializer.simple.IXmlWriter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WResultatPropfind extends WResultatMultiStatus {
  /**
   * Shared formatter producing GMT dates in the English day and month form used by HTTP headers.
   * SimpleDateFormat is not thread-safe, so xFormatDate locks it for each call.
   */
  protected static final SimpleDateFormat sModifDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
  static {
    sModifDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
  }
  
  private static String xFormatDate(Date pDate) {
    synchronized (sModifDateFormat) {
      return sModifDateFormat.format(pDate);
    }
  }
  protected ArrayList fResources = null;
  boolean fOnlyNames = false;
  
  public WResultatPropfind(){
    fResources = new ArrayList();
  }
  
  public WResultatPropfind(int pNbResources){
    fResources = new ArrayList(pNbResources);
  }
  
  public List hGetListRessources(){ return this.fResources;}
  public void hSetOnlyNames(boolean pOnlyNames){ this.fOnlyNames = pOnlyNames;}
  
  public void hAddResource(IHWebdavResource pRes) {
    this.fResources.add(pRes);
  }
  
  public int hGetSize() { return this.fResources.size(); }
  
  public void xWriteResponses(IXmlWriter pWriter) throws Exception {
    for(int i = 0; i < this.fResources.size(); i++ ) {
      IHWebdavResource vResource = (IHWebdavResource)fResources.get(i);
      pWriter.writeOpenTag("response");
      String vUrl = HUrl.hEncode(vResource.hGetPath(), fEncoding);
      pWriter.writeTag("href", vUrl);
      pWriter.writeOpenTag("propstat");
      pWriter.writeOpenTag("prop");
      String vVal = null;
      Date vDate = null;
      vVal = vResource.hGetResourceType();
      if(vVal != null){
        // In names-only mode a collection is reported with an empty resourcetype, like a plain
        // resource; a null type leaves the element out.
        if(!fOnlyNames && "collection".equals(vVal)){
          pWriter.writeOpenTag("resourcetype");
          pWriter.writeEmptyTag("collection");
          pWriter.writeCloseTag("resourcetype");
        }else{
          pWriter.writeEmptyTag("resourcetype");
        }
      }
      vVal = vResource.hGetDisplayName();
      if(vVal!= null) {
        if(fOnlyNames){
          pWriter.writeEmptyTag("displayname");
        } else {
          pWriter.writeTag("displayname", vVal);
        }
      }
      vDate = vResource.hGetCreationDate();
      if(vDate != null){
        if(fOnlyNames){
          pWriter.writeEmptyTag("creationdate");
        } else {
          pWriter.writeTag("creationdate", xFormatDate(vDate));
        }
      }
      vDate = vResource.hGetModifDate();
      if(vDate!= null){
        if(fOnlyNames){
          pWriter.writeEmptyTag("getlastmodified");
        } else {
          pWriter.writeTag("getlastmodified", xFormatDate(vDate));
        }
      }
      long vLength = vResource.hGetContentLength();
      // A negative length leaves the element out, while zero is still reported.
      if(vLength >= 0){
        if(fOnlyNames){
          pWriter.writeEmptyTag("getcontentlength");
        } else {
          pWriter.writeTag("getcontentlength", Long.toString(vLength));
        }
      }
      pWriter.writeCloseTag("prop");
      pWriter.writeTag("status", "HTTP/1.1 200 OK");
      pWriter.writeCloseTag("propstat");
      pWriter.writeCloseTag("response");
    }
  }
}
