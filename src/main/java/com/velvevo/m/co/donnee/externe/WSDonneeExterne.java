/*
 * Holds a data value whose text comes from a wrapped source data and, when XSL templates are
 * configured, is passed through them before being written. Configuration comes from SAX parsing:
 * each wSetValue variant hands this object to an XSInitDonneeSaxHandler, which sets fSource, calls
 * xAddTransformXsl for each transformation, and calls xInitEnd when the root element ends. At
 * output time, getString and writeValue delegate to fSource when there is no template. With one
 * template, a single Transformer runs over the source string. With several, TransformerHandlers
 * are chained over SAX. getNode parses whatever getString returns.
 */
package com.velvevo.m.co.donnee.externe;

import com.velvevo.m.co.donnee.ComputedDataWrapper;
import com.velvevo.m.co.donnee.HDonneeUtils;
import com.velvevo.m.co.donnee.IComputedData;
import com.velvevo.m.co.donnee.IData;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.IWContenuMgr;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xsldom.xalan.processor.TransformerFactoryImpl;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Représente une donnée contenant du texte, cette donnée exécute des
 * transformations XSL si le service définit des fTransforms. Ce service est
 * effectivement appelé vService et des paramètres, vDialog et vArguments, sont passés
 * à la transformation.
 * <p>
 * Un getNode construit le noeud à partir du résultat du getString.
 */
public class WSDonneeExterne implements IServiceData {

  /**
   * When this trace is active, writeValue logs the source text and the transformed text, and
   * buffers the output so that it can be logged before being copied to the caller's writer.
   */
  static public HTrace sTrace = HTraceMgr.hRegister(WSDonneeExterne.class.getName(), "Trace les transformations réalisées dans les données de type 'externe'.");

  /**
   * Starts as IData.NULL, so the delegating methods have a target even before a source element has
   * been parsed.
   */
  protected IData fSource = IData.NULL;

  /**
   * Compiled Templates, applied in the order they were added; stays null until the first
   * successful xAddTransformXsl, so a non-null list always holds at least one entry.
   */
  protected List fTransforms = null;
  
  /**
   * Null makes getMime answer "text/plain".
   */
  protected String fMime = null;

  @Override
  public IComputedData compute(IDialog pDialog, Object pOwner, Object pArguments, boolean pAddOwnerToExecStack) throws Exception {
    return new ComputedDataWrapper(pDialog, this, pOwner, pArguments, pAddOwnerToExecStack);
  }

  @Override
  public int getLevel() throws Exception {
    // Any transformation fixes the level at 3; otherwise the source's level is reported unchanged.
    return fTransforms == null ? fSource.getLevel() : 3;
  }

  @Override
  public final String getMime(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    return fMime == null ? "text/plain" : fMime;
  }

  @Override
  public String getUrlRes(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    // Transformed output is produced on the fly, so only an untransformed source can expose a
    // resource URL.
    return fTransforms == null ? fSource.getUrlRes(pDialog, pOwner, pArguments) : null;
  }

  @Override
  public String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    if (fTransforms != null) {
      // The writer comes from a shared pool, so the text is copied out with substring before the
      // writer is given back; reading its buffer after the free would see reused content.
      StringWriter vWriter = HPoolBuffer.get().hGetStringWriter();
      writeValue(vWriter, pDialog, pOwner, pArguments);
      String vResult = vWriter.getBuffer().substring(0);
      HPoolBuffer.get().hFreeStringWriter(vWriter);
      return vResult;
    }
    return fSource.getString(pDialog, pOwner, pArguments); 
  }

  @Override
  public Node getNode(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    // The node is built from getString, so it reflects the transformed text rather than the raw
    // source.
    return HDonneeUtils.hGetNodeFromString(this, pDialog, pOwner, pArguments);
  }
    
  @Override
  public boolean isResRef(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    return fTransforms == null ? fSource.isResRef(pDialog, pOwner, pArguments) : false;
  }

  @Override
  public void writeValue(Writer pWriter, IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    // The owner is cast on every call, before the template check, and is used later for alias
    // settings and the URI resolver.
    final IWService vService = (IWService)pOwner;
    // An empty list is treated the same as no list, and the source writes itself straight to the
    // caller's writer.
    if (fTransforms == null || fTransforms.size() == 0) {
      fSource.writeValue(pWriter, pDialog, pOwner, pArguments);
    } else {
      if (fTransforms.size() == 1) {
        // The whole source is materialised as one string before transformation, so nothing is
        // streamed from the source.
        String vSourceString = fSource.getString(pDialog, pOwner, pArguments);
        Writer vWriterSortie = pWriter;
        if (sTrace.hIsActive()) {
          sTrace.hPublishDebug("Source avant transformation d'une donnée de type 'externe' :\n" + vSourceString);
          // In trace mode the result is captured here first; the identity test below detects this
          // and copies the text to pWriter after logging it.
          vWriterSortie = new StringWriter();
        }
        try {
          // A new Transformer is taken from the shared Templates on each call, because JAXP
          // Templates may be shared between threads but a Transformer may not.
          Transformer vTransformer = ((Templates)fTransforms.get(0)).newTransformer();
          vService.hGetUnivers().hGetContenuMgr().hSetAliasPublic(vTransformer, vService.hGetPrescription());
          // The stylesheet receives the dialog, the owning service and, only when present, the
          // arguments as the parameters vDialog, vService and vArguments; a null argument leaves
          // that parameter's stylesheet default in place.
          vTransformer.setParameter("vDialog", pDialog);
          vTransformer.setParameter("vService", pOwner);
          if (pArguments != null) vTransformer.setParameter("vArguments", pArguments);
          // URIs met during the transformation, such as document() calls, are resolved against the
          // "Publications" space using the prescription as alias resolver.
          SrcFeaturePaths.SrcNodeResolver vResolver = SrcFeaturePaths.newSrcNodeResolver(vService.hGetUnivers().hGetEspace("Publications"), (ISrcAliasResolver)vService.hGetPrescription());
          vTransformer.setURIResolver(vResolver);
          StringReader vStrReader = new StringReader(vSourceString);
          vTransformer.transform(new StreamSource(vStrReader), new StreamResult(vWriterSortie));
          if (vWriterSortie != pWriter) {
            vSourceString = ((StringWriter)vWriterSortie).getBuffer().toString();
            sTrace.hPublishDebug(vSourceString);
            pWriter.write(vSourceString);
          }
        } catch (Exception e) {
          // The failure is rethrown with an added message, so callers still see the exception.
          throw (Exception)HLogMgr.hAddMessage(e, "Echec à la transformation d'une donnée de type 'externe'.");
        }
      } else {
        // Several templates: each one becomes a TransformerHandler and they are chained, so the
        // text is parsed only once.
        SAXTransformerFactory vTransFact = new TransformerFactoryImpl();
        try {
          String vSourceString = fSource.getString(pDialog, pOwner, pArguments);
          Writer vWriterSortie = pWriter;
          if (sTrace.hIsActive()) {
            sTrace.hPublishDebug(vSourceString);
            vWriterSortie = new StringWriter();
          }
          // Each handler gets the same parameters and resolver as in the single-template case, in
          // list order.
          TransformerHandler[] vTransfHandlers = new TransformerHandler[fTransforms.size()];
          SrcFeaturePaths.SrcNodeResolver vResolver = SrcFeaturePaths.newSrcNodeResolver(vService.hGetUnivers().hGetEspace("Publications"), (ISrcAliasResolver)vService.hGetPrescription());
          IWContenuMgr vContenuMgr = vService.hGetUnivers().hGetContenuMgr();
          for(int i=0; i<vTransfHandlers.length; i++) {
            vTransfHandlers[i] = vTransFact.newTransformerHandler((Templates)fTransforms.get(i));
            vContenuMgr.hSetAliasPublic(vTransfHandlers[i].getTransformer(), vService.hGetPrescription());
            Transformer vTransformer = vTransfHandlers[i].getTransformer();
            vTransformer.setParameter("vDialog", pDialog);
            vTransformer.setParameter("vService", pOwner);
            if (pArguments != null) vTransformer.setParameter("vArguments", pArguments);
            vTransformer.setURIResolver(vResolver);
          }
          // The reader feeds the first handler; registering it as lexical handler also passes
          // comments and CDATA boundaries into the chain.
          XMLReader vReader = XMLReaderFactory.createXMLReader();
          vReader.setContentHandler(vTransfHandlers[0]);
          vReader.setProperty("http://xml.org/sax/properties/lexical-handler", vTransfHandlers[0]);
          // Each handler sends its SAX output to the next one; with three templates the flow is
          // reader, handler 0, handler 1, handler 2, then the writer.
          for(int i=1; i<vTransfHandlers.length; i++) {
            vTransfHandlers[i-1].setResult(new SAXResult(vTransfHandlers[i]));
          }
          // Only the last handler serialises to text.
          vTransfHandlers[vTransfHandlers.length-1].setResult(new StreamResult(vWriterSortie));
          StringReader vStrReader = new StringReader(vSourceString);
          // This single parse drives the whole chain to completion.
          vReader.parse(new InputSource(vStrReader));
          if (vWriterSortie != pWriter) {
            vSourceString = ((StringWriter)vWriterSortie).getBuffer().toString();
            sTrace.hPublishDebug(vSourceString);
            pWriter.write(vSourceString);
          }
        } catch (Exception e) {
          throw (Exception)HLogMgr.hAddMessage(e, "Echec à la transformation d'un composant de sortie.");
        }
      }
    }
  }
  
  @Override
  public void wSetMime(String pMimeType) {
    // Interning keeps identical MIME strings shared; null stays null, which selects the default
    // type.
    fMime = pMimeType==null ? null : pMimeType.intern();
  }

  @Override
  public void wSetValue(IService pService, String pValue, ISrcNode pDocSourceBase) throws Exception {
    // The pooled reader is returned in the finally block, even when parsing fails.
    XMLReader vXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      InputSource vInputSource = null;
      vXmlReader.setEntityResolver(SrcFeaturePaths.newSrcNodeResolver(pDocSourceBase, null));
      vInputSource = new InputSource(new StringReader(pValue));
      // The handler fills fSource and fTransforms on this object while the reader parses the
      // inline XML.
      XSInitDonneeSaxHandler vHandler = new XSInitDonneeSaxHandler(this, pService, pDocSourceBase);
      vHandler.initSaxHandlerForRoot(vXmlReader);
      vXmlReader.parse(vInputSource);
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(vXmlReader);      
    }
  }
  
  @Override
  public void wSetValueParRef(IService pService, ISrcNode pDocSource) throws Exception {
    XMLReader vXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    // The stream is opened before the try block and closed in finally only when non-null.
    InputStream vStream = pDocSource.newInputStream(false);
    try {
      InputSource vInputSource = null;
      vXmlReader.setEntityResolver(SrcFeaturePaths.newSrcNodeResolver(pDocSource, null));
      vInputSource = new InputSource(vStream);
      // Setting the system id lets relative references inside the document resolve against its
      // location.
      String vSysId = SrcFeaturePaths.getXmlSystemId(pDocSource);
      vInputSource.setSystemId(vSysId);
      XSInitDonneeSaxHandler vHandler = new XSInitDonneeSaxHandler(this, pService, pDocSource);
      vHandler.initSaxHandlerForRoot(vXmlReader);
      vXmlReader.parse(vInputSource);
    } finally {
      if (vStream != null) vStream.close();
      HPoolXmlReader.hGet().hFreeXmlReader(vXmlReader);      
    }
  } 
  
  @Override
  public boolean wSetValueParSaxHandler(IService pService, FragmentSaxHandlerBase pHandlerPere, ISrcNode pDocSourceBase) throws Exception {
    // The handler attaches to the parent handler's reader to consume the child elements of the
    // current element; returning true tells the caller that the content is handled here.
    XSInitDonneeSaxHandler vHandler = new XSInitDonneeSaxHandler(this, pService, pDocSourceBase);
    vHandler.initSaxHandlerForChildren(pHandlerPere.getXMLReader());
    return true;
  }
  
  
  // =========================================================================
  // *** Méthodes d'initialisation depuis le XML
  // =========================================================================

  public void xAddTransformXsl(String pTemplateSource, boolean pRessourceExt, ISrcNode pDocSource) throws Exception {
    // Compiles one template, either from a path resolved against pDocSource (pRessourceExt true)
    // or from inline stylesheet text. Any failure is logged and swallowed, so a bad template is
    // simply left out of fTransforms.
    TransformerFactory vTransFact = null;
    // Source
    SAXSource vSource = null;
    InputStream vStream = null;
    XMLReader vXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      SrcFeaturePaths.SrcNodeResolver vResolverXsl;
      // Ressource externe
      if (pRessourceExt) {
        vResolverXsl = SrcFeaturePaths.newSrcNodeResolver(SrcFeaturePaths.findNodeByPath(pDocSource, pTemplateSource, true), null);
        vStream = vResolverXsl.newInputStream(false);
        InputSource vInputSource = new InputSource(vStream);
        String vSysId = SrcFeaturePaths.getXmlSystemId(vResolverXsl);
        vInputSource.setSystemId(vSysId);
        vSource = new SAXSource(vXmlReader, vInputSource);
        // This check runs after the SAXSource is built; the exception it throws is caught below
        // and only logged.
        if (vStream == null) {
          throw HLogMgr.hNewException("Le fichier template XSL '" + pTemplateSource + "' est introuvable.");
        }
      // Template en ligne
      } else {
        vResolverXsl = SrcFeaturePaths.newSrcNodeResolver(pDocSource, null);
        // Trimming removes leading whitespace, which would make an XML declaration at the start of
        // the inline text invalid.
        InputSource vInputSource = new InputSource(new StringReader(pTemplateSource.trim()));
        vInputSource.setSystemId(vResolverXsl.getSrcUri());
        vSource = new SAXSource(vXmlReader, vInputSource);
      }
      // The same resolver serves entity references and xsl:import/xsl:include URIs during
      // compilation.
      vXmlReader.setEntityResolver(vResolverXsl);
      vTransFact = new TransformerFactoryImpl();
      vTransFact.setURIResolver(vResolverXsl);    
      Templates vTemplates = vTransFact.newTemplates(vSource);
      // On ajoute la transformation à la source. 
      if (fTransforms == null) {
        fTransforms = new ArrayList();
      }
      fTransforms.add(vTemplates);
    } catch (Exception e) {
      // Tolérance des erreurs.
      HLogMgr.hPublishException(e, "Echec à la compilation d'un template XSL d'une donnée externe :\n" + pTemplateSource);
    } finally {
      if (vStream != null) vStream.close();
      HPoolXmlReader.hGet().hFreeXmlReader(vXmlReader);      
    }    
  }

  /**
   * Called by the SAX handler when the root element ends; it does nothing here and can be
   * overridden by subclasses.
   */
  protected void xInitEnd() throws Exception {};
  
}
