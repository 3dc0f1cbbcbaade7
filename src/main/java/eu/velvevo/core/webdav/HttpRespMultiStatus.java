/*
 * Sends a 207 multistatus XML reply. The XML is first written into an in-memory buffer so that
 * Content-Length can be set, and is then copied to the response. Subclasses supply the inner
 * elements through xWriteResponses, which is called between the opening and closing multistatus
 * tags with the DAV: namespace. The encoding comes from the request, falling back to sEncodingXml.
 */
package eu.velvevo.core.webdav;

import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;

import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class HttpRespMultiStatus implements ISenderHttpResponse {
  /**
   * Static and mutable, so changing it changes the fallback encoding for every reply.
   */
  public static String sEncodingXml = "iso-8859-1";

  public static TracePoint sTrace = TraceMgr.register(HttpRespMultiStatus.class.getName(), "Trace les résultats 'multistatus' des requêtes webdav.");

  protected String fEncoding = null;

  @Override
  public void sendDialogResult(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    ServletBase.setHeaderNoCache(pResponse);

    // Stored in a field, so subclasses can read the chosen encoding while xWriteResponses runs.
    fEncoding = pRequest.getCharacterEncoding();
    if (fEncoding == null) {
      fEncoding = sEncodingXml;
    }

    pResponse.setStatus(WebdavConstant.SC_MULTI_STATUS);
    pResponse.setContentType("text/xml; charset=" + fEncoding);

    // Send the report XML response
    IXmlWriter vXmlWriter = null;
    OutputStreamBlob vBuf = new OutputStreamBlob();
    try {
      //Le XML est d'abord écrit dans un tampon pour en connaître la longueur.
      Writer vWriter = new OutputStreamWriter(vBuf, fEncoding);
      vXmlWriter = new XmlWriterAppendable(vWriter);
      vXmlWriter.writeHeaderXml(fEncoding);
      vXmlWriter.writeStartTag("multistatus");
      vXmlWriter.writeAttribute("xmlns", "DAV:");
      vXmlWriter.writeEndOpenTag();  
      xWriteResponses(vXmlWriter);
      vXmlWriter.writeCloseTag("multistatus");
      // Closing the writer flushes the encoded characters into the buffer before its length is
      // read.
      vWriter.close();
      if (sTrace.isEnabled()) {
        LogMgr.publishTrace(vBuf.toString(fEncoding));
      }    
      // The buffer length is cast to int for setContentLength.
      pResponse.setContentLength((int)vBuf.getLength());
      vBuf.writeIn(pResponse.getOutputStream());
    } finally {
      // The buffer is released even when writing the XML or copying it to the response fails.
      vBuf.closeStream();
    }
  }
  
  public abstract void xWriteResponses(IXmlWriter pWriter) throws Exception  ;
}
