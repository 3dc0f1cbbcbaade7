/*
 * Sends the body of a WebDAV GET as a file reply. Callers set the length, type, date, location,
 * attachment name and a source stream, then hExecute writes the headers and copies the stream into
 * the response. The source is either an IHStream or a plain InputStream kept in one field, and
 * both hExecute and hClose branch on its runtime type.
 */
package com.velvevo.m.co.dialog.webdav;

import com.velvevo.c.fw.main.EServletModelXml;
import com.velvevo.i.co.pages.IHPageResultatServlet;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.utils.stream.HStream;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WResultatGet implements IHPageResultatServlet {
  /**
   * A negative length means no Content-Length header is sent.
   */
  protected int fLength = -1;
  /**
   * Milliseconds passed to setDateHeader. Unlike the length, the default 0 still passes the check
   * in hExecute, so Last-Modified is sent unless a negative value is set.
   */
  protected long fLastModifDate = 0;
  protected String fContentLocation = null;
  protected Object fStream = null; // IHStream or InputStream
  protected String fDownloadNameFile = null;
  protected String fContentType = null;
  
  public WResultatGet(){}
  
  public void hExecute(IHDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    EServletModelXml.setHeaderNoCache(pResponse);
    if(fLength >= 0) pResponse.setContentLength(fLength);
    if(fContentType != null) pResponse.setContentType(fContentType);
    if(fLastModifDate >= 0) pResponse.setDateHeader("Last-Modified", fLastModifDate);
    if(this.fContentLocation != null) pResponse.setHeader("content-location", fContentLocation);
    pResponse.setHeader("Etag", xGetETag());
    pResponse.setHeader("Accept-Ranges", "none");
    // Whitespace is stripped from the name before it goes in the header, so "my file.txt" becomes
    // "myfile.txt".
    if(this.fDownloadNameFile != null) pResponse.setHeader("Content-Disposition", "attachment;filename="+this.fDownloadNameFile.replaceAll("\\s", ""));
    if(this.fStream != null){
      // An IHStream is closed here right after copying; a plain InputStream is copied by
      // HStream.hWrite instead.
      if(this.fStream instanceof IHStream){
        ((IHStream)fStream).hWriteIn(pResponse.getOutputStream());
        ((IHStream)fStream).hClose();
      } else HStream.hWrite((InputStream) this.fStream, pResponse.getOutputStream());
    }
  }
  
  public String hGetDownloadNameFile() { return this.fDownloadNameFile; }
  public String hGetContentLocation() { return this.fContentLocation; }
  public String hGetContentType() { return this.fContentType; }
  public int hGetLength() { return this.fLength; }
  
  public void hClose() throws Exception {
    if(this.fStream != null){
      if(this.fStream instanceof IHStream){
        ((IHStream)fStream).hClose();
      } else ((InputStream) this.fStream).close();
    }
  }
  
  public void hSetContentLocation(String pContentLocation) { this.fContentLocation = pContentLocation; }
  public void hSetDownloadNameFile(String pDownloadNameFile) { this.fDownloadNameFile = pDownloadNameFile; }
  public void hSetContentType(String pContentType) { this.fContentType = pContentType; }
  public void hSetInputStream(InputStream pInputStream) { this.fStream = pInputStream; }
  public void hSetStream(IHStream pStream) { this.fStream = pStream; }
  public void hSetLength(int pLength) { this.fLength = pLength; }
  public long hGetLastModifDate(){ return fLastModifDate;};
  public void hSetLastModifDate(long pLastModifDate){ this.fLastModifDate = pLastModifDate;};
  
  /**
   * Builds a quoted tag from length and date, so length 120 with date 5000 gives "120-5000". Two
   * contents with equal size and date share a tag.
   */
  protected String xGetETag() {
    return "\""+fLength+"-"+fLastModifDate+"\"";
  }
}
