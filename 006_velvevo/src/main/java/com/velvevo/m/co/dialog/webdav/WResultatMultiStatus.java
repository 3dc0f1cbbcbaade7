/*
 * Writes a 207 Multi-Status XML reply. This class produces the multistatus root element, and
 * subclasses fill in the response elements through xWriteResponses. The whole document is built in
 * memory first so its exact byte length can be sent as Content-Length, and then it is copied to
 * the servlet output. The character set comes from the request, or from sEncodingXml when the
 * request names none.
 */
package com.velvevo.m.co.dialog.webdav;

import com.velvevo.i.co.pages.IHPageResultatServlet;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.velvevo.s.fw.util.xml.IHXmlWriter;
import com.velvevo.s.fw.utils.stream.HBufferStream;

import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Retour d'un résultat 'multistatus' d'une requête webdav
 */
public abstract class WResultatMultiStatus implements IHPageResultatServlet
{
   /**
    * Used when the request declares no character encoding; it is a mutable static, so changing it
    * affects every later reply.
    */
   public static String sEncodingXml = "iso-8859-1";
   
   public static HTrace sTrace = HTraceMgr.hRegister
   (WResultatMultiStatus.class.getName(), "Trace les résultats 'multistatus' des requêtes webdav.");
   
   /**
    * Set on each hExecute and used for the content type, the writer and the XML declaration, so
    * all three agree.
    */
   protected String fEncoding = null;

   public void hExecute(IHDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception
   {
      pResponse.addHeader("Cache-Control", "no-cache");
      pResponse.addHeader("Expires", "0");
      fEncoding = pRequest.getCharacterEncoding();
      if (fEncoding == null)
         fEncoding = sEncodingXml;
      // 207 Multi-Status
      pResponse.setStatus(207);
      pResponse.setContentType("text/xml; charset=".concat(fEncoding));
      HXmlWriterIO vXmlWriter = null;
      HBufferStream vBuf = new HBufferStream();
      try
      {
         Writer vWriter = new OutputStreamWriter(vBuf, fEncoding);
         vXmlWriter = new HXmlWriterIO(vWriter);
         vXmlWriter.hWriteHeaderXml(fEncoding);
         vXmlWriter.hWriteStartTag("multistatus");
         // Declares DAV: as the default namespace, so the unprefixed element names written by
         // subclasses belong to it.
         vXmlWriter.hWriteAttribut("xmlns", "DAV:");
         vXmlWriter.hWriteEndOpenTag();
         xWriteResponses(vXmlWriter);
         vXmlWriter.hWriteCloseTag("multistatus");
         // Closing the writer flushes any characters still held in the OutputStreamWriter into the
         // buffer; otherwise the length read below could be too short.
         vWriter.close();

         if (sTrace.hIsActive())
         {  HLogMgr.hPublishTrace(vBuf.toString(fEncoding));
         }
            
         // The length counts bytes of the encoded document, not characters.
         pResponse.setContentLength(vBuf.hGetLenght());
         vBuf.hWriteIn(pResponse.getOutputStream());
      }
      finally
      {
         // Releases the buffer even when writing fails.
         vBuf.hClose();
      }
   }


   public abstract void xWriteResponses(IHXmlWriter pWriter) throws Exception;

}
