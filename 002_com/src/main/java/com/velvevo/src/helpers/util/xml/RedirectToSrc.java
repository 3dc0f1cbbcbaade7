/*
 * Redirects output from the Redirect extension into a source content when the transformer's URI
 * resolver is also an ISrcNode. Names with no scheme, or names under "intern:/", are resolved from
 * that node. Other names fall back to the parent's file handling.
 */
package com.velvevo.src.helpers.util.xml;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xsldom.xalan.extensions.XSLProcessorContext;
import com.velvevo.xsldom.xalan.lib.Redirect;
import com.velvevo.xsldom.xalan.templates.ElemExtensionCall;
import com.velvevo.xsldom.xalan.transformer.TransformerImpl;

import eu.velvevo.commons.util.lang.TunneledException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;

import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

public class RedirectToSrc extends Redirect{
  @Override
  protected OutputStream makeOutputStream(XSLProcessorContext context, ElemExtensionCall elem, String fileName
      , boolean shouldPutInTable, boolean mkdirs) throws MalformedURLException, FileNotFoundException, IOException, TransformerException{
    TransformerImpl vTransformer = context.getTransformer();
    URIResolver vResolver = vTransformer.getURIResolver();
    if (vResolver != null && (vResolver instanceof ISrcNode)){
      // A name with no colon, such as "out/a.xml", takes this branch. "file:/tmp/a.xml" contains
      // ':' and lacks the "intern:/" prefix, so it goes to super instead.
      if ((fileName.indexOf(':') < 0) || fileName.startsWith("intern:/")){
        try {
          ISrcNode vFrom = (ISrcNode)vResolver;
          ISrcContent vTo = SrcFeaturePaths.findContentByPath(vFrom, SrcFeaturePaths.getPathFromXmlSystemId(fileName), vFrom.getContentStatus() == 1);
          return vTo.newOutputStream(true);
        } catch(Exception e){
          // Any failure here is rethrown wrapped, so it never falls through to the super call.
          // This includes a null vTo, which ends in a NullPointerException.
          throw TunneledException.wrap(e);
        }
      }
    }
    return super.makeOutputStream(context, elem, fileName, shouldPutInTable, mkdirs);
  }
}
