/*
 * Base for WebDAV replies with status 207. hExecute builds a DAV:-namespaced multistatus XML
 * document in a memory buffer, lets the subclass write the response elements through
 * xWriteResponses, then sends the document with an exact Content-Length. The encoding chosen here
 * is kept in fEncoding so that subclasses can use it while writing.
 */
package com.velvevo.m.co.dialog.webdav;

import com.velvevo.c.fw.main.EServletModelXml;
import com.velvevo.i.co.pages.IHPageResultatServlet;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.utils.stream.HBufferStream;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;

import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class WResultatMultiStatus implements IHPageResultatServlet {
  /**
   * Fallback charset used when the request declares none.
   */
  public static String sEncodingXml = "iso-8859-1";
  public static HTrace sTrace = HTraceMgr.hRegister(WResultatMultiStatus.class.getName(), "Trace les résultats 'multistatus' des requêtes webdav.");
  
  protected String fEncoding = null;
  
  public void hExecute(IHDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    EServletModelXml.setHeaderNoCache(pResponse);
    fEncoding = pRequest.getCharacterEncoding();
    if(this.fEncoding == null) this.fEncoding = sEncodingXml;
 
    pResponse.setStatus(207); // Multi-Status
    pResponse.setContentType("text/xml; charset="+fEncoding);
    IXmlWriter vXmlWriter = null;
    // The whole document is buffered so that its byte length is known before the body is sent.
    HBufferStream vBuf = new HBufferStream();
    try {
      Writer vWriter = new OutputStreamWriter(vBuf, fEncoding);
      vXmlWriter = new XmlWriterAppendable(vWriter);
      vXmlWriter.writeHeaderXml(fEncoding);
      vXmlWriter.writeStartTag("multistatus");
      vXmlWriter.writeAttribute("xmlns", "DAV:");
      vXmlWriter.writeEndOpenTag();
      xWriteResponses(vXmlWriter);
      vXmlWriter.writeCloseTag("multistatus");
      // Closing the writer flushes its pending characters into the buffer; reading the length
      // before this would undercount it.
      vWriter.close();
      if(sTrace.hIsActive()) HLogMgr.hPublishTrace(vBuf.toString(fEncoding));
      pResponse.setContentLength(vBuf.hGetLenght());
      vBuf.hWriteIn(pResponse.getOutputStream());
    }finally{
      vBuf.hClose();
    }
  }
  
  abstract public void xWriteResponses(IXmlWriter pWriter) throws Exception;
}
