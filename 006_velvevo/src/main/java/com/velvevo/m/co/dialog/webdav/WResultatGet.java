/*
 * Sends a resource body together with the headers that describe it: length, content type, last
 * modification time, content location, an ETag and, when a download name is set, an attachment
 * disposition. The body comes from fStream, which holds whichever stream kind was set last.
 * hExecute copies that stream to the servlet output, and hClose releases it.
 */
package com.velvevo.m.co.dialog.webdav;

import com.velvevo.i.co.pages.IHPageResultatServlet;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.utils.stream.HStream;
import com.velvevo.s.fw.utils.stream.HVirtualStream;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Retour d'une page déjà écrite sous la forme d'un stream
 */
public class WResultatGet implements IHPageResultatServlet
{
  /**
   * -1 leaves Content-Length unset.
   */
  protected int fLength = -1;
  /**
   * Milliseconds since the epoch; because the check is >= 0, the default 0 still sends a
   * Last-Modified header.
   */
  protected long fLastModifDate = 0;
  protected String fContentLocation = null;
  /**
   * Holds either an IHStream or an InputStream; the two setters overwrite each other.
   */
  protected Object fStream = null;
  protected String fDownloadNameFile = null;
  protected String fContentType = null;
  
  public void hExecute(IHDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception
  {
	  pResponse.addHeader("Expires", "0");
    // All headers are set before the first write to the output stream, since writing can commit
    // the response.
    if (fLength >= 0)pResponse.setContentLength(fLength);
    if (fContentType != null)pResponse.setContentType(fContentType);
    if (fLastModifDate >= 0)pResponse.setDateHeader("Last-Modified", fLastModifDate);
    if (fContentLocation != null)pResponse.setHeader("content-location", fContentLocation);
    pResponse.setHeader("ETag", xGetETag());
    // The file name is appended as given, without quotes.
    if (fDownloadNameFile != null)pResponse.setHeader("Content-Disposition", "attachment;filename=".concat(fDownloadNameFile));
	  if (fStream != null)
	  {
      if ( fStream instanceof IHStream )
      {
      	((HVirtualStream) fStream).hWriteIn(pResponse.getOutputStream());
      	((HVirtualStream) fStream).hClose();
      }
      else
        HStream.hWrite((InputStream) fStream, pResponse.getOutputStream());
	  }
  }

  public String hGetDownloadNameFile()
  {
     return fDownloadNameFile;
  }

  public String hGetContentLocation()
  {
     return fContentLocation;
  }

  public String hGetContentType()
  {
    return fContentType;
  }

  public int hGetLength()
  {
    return fLength;
  }

  public void hClose() throws Exception
  {
    if (fStream != null)
    {
      if (fStream instanceof IHStream)
        ((HVirtualStream)fStream).hClose();
      else
        ((InputStream) fStream).close();
    }
  }

  public void hSetContentLocation(String pContentLocation)
  {
     fContentLocation = pContentLocation;
  }

  public void hSetDownloadNameFile(String pDownloadNameFile)
  {
     fDownloadNameFile = pDownloadNameFile;
  }

  public void hSetContentType(String pContentType)
  {
     fContentType = pContentType;
  }

  public void hSetInputStream(InputStream pInputStream)
  {
     fStream = pInputStream;
  }

  public void hSetStream(IHStream pStream)
  {
     fStream = pStream;
  }

  public void hSetLength(int pLength)
  {
     fLength = pLength;
  }

  public long hGetLastModifDate()
  {
    return fLastModifDate;
  }

  public void hSetLastModifDate(long pLastModifDate)
  {
    fLastModifDate = pLastModifDate;
  }

  /**
   * Generate an ETag
   * Use length-lastModifDate so it changes if something changes
   */
  protected String xGetETag()
  {
    // Example: length 1024 and date 5000 give the quoted tag "1024-5000", so a change in size or
    // date produces a different tag.
    return new StringBuffer("\"").append(fLength).append("-").append(fLastModifDate).append("\"").toString();
  }
}
