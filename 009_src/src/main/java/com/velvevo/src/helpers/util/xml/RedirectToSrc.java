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

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;

import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

/**
 * Xalan redirect extension. When the transformer's URI resolver is a source node, redirected
 * output is written into the source tree; otherwise the standard redirect behaviour applies.
 */
public class RedirectToSrc extends Redirect {
   @Override
   protected OutputStream makeOutputStream(XSLProcessorContext context, ElemExtensionCall elem, String fileName, boolean shouldPutInTable,
         boolean mkdirs, boolean append) throws MalformedURLException, FileNotFoundException, IOException, TransformerException {
      TransformerImpl transformer = context.getTransformer();
      URIResolver vResolver = transformer.getURIResolver();
      if (vResolver != null && vResolver instanceof ISrcNode) {
         // Only names without a scheme colon, or starting with "intern:/", are resolved in the
         // source tree. For example "out/a.xml" is, and "file:/tmp/a.xml" is not.
         if ((fileName.indexOf(':') < 0) || fileName.startsWith("intern:/")) {
            try {
               ISrcNode vFrom = (ISrcNode) vResolver;
               ISrcContent vTo = SrcFeaturePaths.findContentByPath(vFrom, SrcFeaturePaths.getPathFromXmlSystemId(fileName),
                     vFrom.getContentStatus() == 1 ? true : false);
               // A target with status 2 is refused, reported as a folder by the message.
               if (vTo.getContentStatus() == 2) {
                  throw new ScException("Write stream on folder is forbidden: " + "path '" + fileName + "' resolved on '" + vFrom.getSrcUri()
                     + "'.");
               }
               return vTo.newOutputStream(true);
            } catch (Exception e) {
               // Checked errors are tunneled as unchecked. On this path the mkdirs, append and
               // table flags are not used.
               throw TunneledException.wrap(e);
            }
         } else {
            return super.makeOutputStream(context, elem, fileName, shouldPutInTable, mkdirs, append);
         }
      } else {
         return super.makeOutputStream(context, elem, fileName, shouldPutInTable, mkdirs, append);
      }
   }
}
