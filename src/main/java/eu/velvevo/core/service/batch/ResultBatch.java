/*
 * Turns a batch task's current state into an HTTP response. When the task is Finished or Failed,
 * it builds an XML document in memory. That document holds a var element for each publishable
 * context variable, followed by the task's own rich status. It is sent with length, type,
 * Last-Modified and ETag headers. Otherwise it answers 202 with the task id as plain text, so the
 * caller can poll again with that id.
 */
package eu.velvevo.core.service.batch;

import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;

import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;

import java.io.OutputStreamWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResultBatch implements ISenderHttpResponse {

   /**
    * Task whose status, context and id decide the whole response; set once by the constructor.
    */
   protected IBatchTask fTask;

   public ResultBatch(IBatchTask pTask) {
      fTask = pTask;
   }

   @Override
   public void sendDialogResult(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
      ServletBase.setHeaderNoCache(pResponse);
      // Only Finished and Failed yield the XML body; NotStarted and Pending take the 202 branch.
      IBatchTask.StatusTask vSt = fTask.getStatus();
      if (vSt == IBatchTask.StatusTask.Finished || vSt == IBatchTask.StatusTask.Failed) {
         pResponse.setStatus(HttpServletResponse.SC_OK);
         // The body is built in a buffer first so its byte length is known before Content-Length
         // is set.
         OutputStreamBlob vBuf = new OutputStreamBlob();
         IXmlWriter vXmlWriter = new XmlWriterAppendable(new OutputStreamWriter(vBuf, "UTF-8"));
         vXmlWriter.writeHeaderXml("UTF-8");
         vXmlWriter.writeOpenTag("batch");
         BatchContext vContext = fTask.getContext();
         for (Map.Entry<String, BatchContext.VarValue> vEntry : vContext.getVariables().entrySet()) {
            // The context is passed so a VarValue can decide per context; the base VarValue just
            // returns its flag.
            if (vEntry.getValue().isPublishable(vContext)) {
               vXmlWriter.writeStartTag("var");
               vXmlWriter.writeAttribute("key", vEntry.getKey());
               vXmlWriter.writeEndOpenTag();
               vEntry.getValue().publishValue(vXmlWriter, vContext);
               vXmlWriter.writeCloseTag("var");
            }
         }
         fTask.buildRichStatus(vXmlWriter);
         vXmlWriter.writeCloseTag("batch");
         vXmlWriter.close();
         int vLen = (int) vBuf.getLength();
         pResponse.setContentLength(vLen);
         pResponse.setContentType("text/xml");
         // Last-Modified and the ETag share this one timestamp.
         long vLastUpdt = System.currentTimeMillis();
         pResponse.setDateHeader("Last-Modified", vLastUpdt);
         pResponse.setHeader("ETag", xGetETag(vLen, vLastUpdt));
         vBuf.writeIn(pResponse.getOutputStream());
         vBuf.closeStream();
      } else {
         pResponse.setStatus(HttpServletResponse.SC_ACCEPTED);
         pResponse.addHeader("Content-Type", "text/plain");
         String vId = fTask.getId();
         int vLen = vId.length();
         pResponse.setContentLength(vLen);
         // Each char is written as its low byte; ids made by SvcBatch are hex digits, so one byte
         // per char matches vLen.
         for (int i = 0; i < vLen; i++) {
            pResponse.getOutputStream().write((byte) vId.charAt(i));
         }
      }
   }

   /**
    * Combines body length and timestamp, e.g. length 512 at 1000 ms gives "512-1000" wrapped in
    * double quotes.
    */
   protected String xGetETag(int pLen, long pLastUpdate) {
      return "\"" + pLen + "-" + pLastUpdate + "\"";
   }
}
