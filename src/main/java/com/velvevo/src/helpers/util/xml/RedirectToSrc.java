/*
 * Extends the Xalan Redirect extension so that redirected output whose name resolves in the source
 * tree goes to a source content instead of a file. Both open and write read the name as Redirect
 * does. openOnSrc then asks makeOutputStream for a stream through the transformer's URI resolver
 * when that resolver is an ISrcNode, and a null stream hands the call back to Redirect. Outputs
 * opened here go into Redirect's m_outputStreams and m_formatterListeners tables, which is how a
 * later write or close finds them.
 */
package com.velvevo.src.helpers.util.xml;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.lib.Redirect;
import org.apache.xalan.templates.ElemExtensionCall;
import org.apache.xalan.transformer.TransformerImpl;
import org.apache.xml.serializer.SerializationHandler;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;

import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;

public class RedirectToSrc extends Redirect {
   // Xalan 2.7.3's Redirect opens its files in private methods (no makeOutputStream to override):
   // open and write create the output themselves for the names that makeOutputStream resolves in
   // the source tree, and keep it in Redirect's tables, where close (Redirect's) ends it.
   @Override
   public void open(XSLProcessorContext context, ElemExtensionCall elem) throws MalformedURLException, FileNotFoundException, IOException,
         TransformerException {
      String vFileName = getFileName(context, elem);
      // A name already in the table is left as is; neither the source tree nor Redirect is asked
      // to open it again.
      if (m_formatterListeners.get(vFileName) == null && !openOnSrc(context, elem, vFileName)) super.open(context, elem);
   }

   @Override
   public void write(XSLProcessorContext context, ElemExtensionCall elem) throws MalformedURLException, FileNotFoundException, IOException,
         TransformerException {
      String vFileName = getFileName(context, elem);
      // Records whether an earlier open registered this name, which decides below who closes the
      // output.
      boolean vInTable = m_formatterListeners.get(vFileName) != null;
      if (!vInTable && !openOnSrc(context, elem, vFileName)) {
         super.write(context, elem);
         return;
      }
      TransformerImpl vTransformer = context.getTransformer();
      ContentHandler vFormatter = (ContentHandler) m_formatterListeners.get(vFileName);
      // Child template output is routed into the registered handler between the start and end of
      // the redirection.
      startRedirection(vTransformer, vFormatter);
      vTransformer.executeChildTemplates(elem, context.getContextNode(), context.getMode(), vFormatter);
      endRedirection(vTransformer);
      // An output opened by this write is closed at once, so a lone write produces a complete
      // content. One opened earlier stays open for the stylesheet's close.
      if (!vInTable) close(context, elem);
   }

   /** The output named by the select (else file) attribute, as Redirect reads it. */
   protected String getFileName(XSLProcessorContext context, ElemExtensionCall elem) throws TransformerException {
      TransformerImpl vTransformer = context.getTransformer();
      String vSelect = elem.getAttribute("select", context.getContextNode(), vTransformer);
      String vFileName = null;
      if (vSelect != null) {
         XPathContext vXctxt = vTransformer.getXPathContext();
         // The select expression is evaluated as an XPath string against the context node; for
         // example, concat('out/', @id, '.xml') with @id 7 gives "out/7.xml". An empty result
         // falls back to the file attribute.
         vFileName = new XPath(vSelect, elem, vXctxt.getNamespaceContext(), XPath.SELECT).execute(vXctxt, context.getContextNode(), elem).str();
      }
      if (vFileName == null || vFileName.length() == 0) vFileName = elem.getAttribute("file", context.getContextNode(), vTransformer);
      if (vFileName == null) throw new TransformerException("Redirect: no file name (attribute select or file).");
      return vFileName;
   }

   /** @return false when the name is not resolved in the source tree (Redirect then writes the file). */
   protected boolean openOnSrc(XSLProcessorContext context, ElemExtensionCall elem, String pFileName) throws IOException, TransformerException {
      OutputStream vOut = makeOutputStream(context, elem, pFileName, true, true, false);
      if (vOut == null) return false;
      TransformerImpl vTransformer = context.getTransformer();
      // The handler uses the transformer's own output format, and startDocument must run before
      // any child template writes into it. If it fails, the stream is closed and the SAX error is
      // rethrown as a TransformerException.
      SerializationHandler vHandler = vTransformer.createSerializationHandler(new StreamResult(vOut), vTransformer.getOutputFormat());
      try {
         vHandler.startDocument();
      } catch (SAXException e) {
         vOut.close();
         throw new TransformerException(e);
      }
      m_outputStreams.put(pFileName, vOut);
      m_formatterListeners.put(pFileName, vHandler);
      return true;
   }

   protected OutputStream makeOutputStream(XSLProcessorContext context, ElemExtensionCall elem, String fileName, boolean shouldPutInTable,
         boolean mkdirs, boolean append) throws MalformedURLException, FileNotFoundException, IOException, TransformerException {
      TransformerImpl transformer = context.getTransformer();
      URIResolver vResolver = transformer.getURIResolver();
      if (vResolver != null && vResolver instanceof ISrcNode) {
         // Only names with no colon, such as "out/a.xml", or names starting with "intern:/" are
         // resolved here. Others, like "file:/tmp/a.xml", return null and are left to Redirect.
         if ((fileName.indexOf(':') < 0) || fileName.startsWith("intern:/")) {
            try {
               ISrcNode vFrom = (ISrcNode) vResolver;
               ISrcContent vTo = SrcFeaturePaths.findContentByPath(vFrom, SrcFeaturePaths.getPathFromXmlSystemId(fileName),
                     vFrom.getContentStatus() == 1);
               // A target with content status 2 is refused with the folder error, and every
               // failure in the lookup or opening is rethrown through TunneledException.wrap.
               if (vTo.getContentStatus() == 2) {
                  throw new ScException("Write stream on folder is forbidden: " + "path '" + fileName + "' resolved on '" + vFrom.getSrcUri()
                     + "'.");
               }
               return vTo.newOutputStream(true);
            } catch (Exception e) {
               throw TunneledException.wrap(e);
            }
         } else {
            return null;
         }
      } else {
         return null;
      }
   }
}
