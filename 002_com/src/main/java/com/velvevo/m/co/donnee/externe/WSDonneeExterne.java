/*
 * Computes a text value by reading a source IData and, optionally, passing it through an ordered
 * list of compiled XSL templates. Each of the three wSetValue entry points gives this object to an
 * XSInitDonneeSaxHandler to read a definition rooted at "sourceexterne". xAddTransformXsl compiles
 * one template and appends it to fTransforms, so transforms run in the order they were added.
 * writeValue streams the source unchanged when there are no templates, uses a single Transformer
 * for one template, and chains TransformerHandlers through SAX for several. Level, URL and
 * resource-reference queries delegate to the source only while fTransforms is null.
 */
package com.velvevo.m.co.donnee.externe;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.HDonneeCalculate;
import com.velvevo.m.co.donnee.HDonneeUtils;
import com.velvevo.m.co.donnee.IComputedData;
import com.velvevo.m.co.donnee.IData;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.IWContenuMgr;
import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.xsldom.xalan.processor.TransformerFactoryImpl;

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

public class WSDonneeExterne implements IServiceData{  
  // TRACE
  static public HTrace sTrace=HTraceMgr.hRegister(WSDonneeExterne.class.getName(),"Trace les transformations réalisées dans les données de type 'externe'.");
  
  /**
   * Defaults to IData.NULL so every delegating method has a target before a definition is loaded.
   */
  protected IData fSource=IData.NULL;
  /**
   * Holds compiled Templates; it stays null until the first successful compilation.
   */
  protected List fTransforms=null;
  protected String fMime=null;
  
  public WSDonneeExterne(){
  }

  @Override
  public IComputedData compute(IHDialog pDialog, Object pOwner, Object pArguments, boolean pAddOwnerToExecStack)
      throws Exception{
    return new HDonneeCalculate(pDialog, this, pOwner, pArguments, pAddOwnerToExecStack);
  }

  @Override
  public int getLevel() throws Exception{
    // Once a transform list exists, the result depends on the dialog, service and arguments passed
    // as XSL parameters, so the level is 3 whatever the source's level.
    return fTransforms==null?fSource.getLevel():3;
  }

  @Override
  final public String getMime(IHDialog pDialog, Object pOwner, Object pArguments)
      throws Exception{
    // A null fMime, as left by wSetMime(null), reads as text/plain.
    return fMime==null?"text/plain":fMime;
  }

  @Override
  public String getUrlRes(IHDialog pDialog, Object pOwner, Object pArguments)
      throws Exception{
    // Transformed output is computed and has no URL of its own, so null is returned.
    return fTransforms==null?fSource.getUrlRes(pDialog, pOwner, pArguments):null;
  }

  @Override
  public String getString(IHDialog pDialog, Object pOwner, Object pArguments)
      throws Exception{
    // With transforms the value is rendered through writeValue into a pooled StringWriter, copied
    // out as a String, and the writer is returned to the pool. A non-null but empty list also goes
    // this way, and writeValue then just copies the source.
    if(fTransforms!=null){
      StringWriter vWriter=HPoolBuffer.get().hGetStringWriter();
      writeValue(vWriter, pDialog, pOwner, pArguments);
      String vResult=vWriter.getBuffer().substring(0);
      HPoolBuffer.get().hFreeStringWriter(vWriter);
      return vResult;
    }
    return fSource.getString(pDialog, pOwner, pArguments);
  }

  @Override
  public Node getNode(IHDialog pDialog, Object pOwner, Object pArguments)  throws Exception{
    // The node is parsed from this data's own string value, so any transforms are applied first.
    return HDonneeUtils.hGetNodeFromString(this, pDialog, pOwner, pArguments);
  }

  @Override
  public boolean isResRef(IHDialog pDialog, Object pOwner, Object pArguments)
      throws Exception{
    return (fTransforms==null)?fSource.isResRef(pDialog, pOwner, pArguments):false;
  }

  @Override
  public void writeValue(Writer pWriter, IHDialog pDialog, Object pOwner,
      Object pArguments) throws Exception{
    // The owner must be an IWService (or null) for this cast. A null owner fails as soon as a
    // transform needs the service's universe.
    IWService vService=(IWService)pOwner;
    if((fTransforms==null)||(fTransforms.size()==0)){
      fSource.writeValue(pWriter, pDialog, pOwner, pArguments); 
    }else{
      // With one template the whole source is read as a string and parsed by the Transformer.
      if(fTransforms.size()==1){
        String vSourceString=fSource.getString(pDialog, pOwner, pArguments);
        Writer vWriterSortie=pWriter;
        // With tracing on, output goes to a temporary StringWriter so it can be logged before
        // being copied to pWriter.
        if(sTrace.hIsActive()){
          sTrace.hPublishDebug("Source avant transformation d'une donnée de type 'externe' :\n"+vSourceString);
          vWriterSortie=new StringWriter();
        }
        try{
          // A fresh Transformer is built from the shared Templates on every call, because
          // Transformer objects are not meant to be shared across threads while Templates are.
          Transformer vTransformer=((Templates)fTransforms.get(0)).newTransformer();
          vService.hGetUnivers().hGetContenuMgr().hSetAliasPublic(vTransformer, vService.hGetPrescription());
          // Dialog and owner are passed as object parameters; vArguments is set only when
          // arguments are non-null.
          vTransformer.setParameter("vDialog", pDialog);
          vTransformer.setParameter("vService", pOwner);
          if(pArguments!=null) vTransformer.setParameter("vArguments",pArguments);          
          // Relative URIs met during the transform resolve through the publication space, using
          // the service's prescription as alias resolver.
          IHSource vResolver=vService.hGetUnivers().hGetEspacePublications().hFindSource(null);
          vResolver.hSetAliasResolver((IHAliasResolver)vService.hGetPrescription());
          vTransformer.setURIResolver(vResolver);
          StringReader vStrReader = new StringReader(vSourceString);
          vTransformer.transform(new StreamSource(vStrReader), new StreamResult(vWriterSortie));
          if(vWriterSortie!=pWriter){
            vSourceString=((StringWriter)vWriterSortie).getBuffer().toString();
            sTrace.hPublishDebug(vSourceString);
            pWriter.write(vSourceString);
          }
        }catch(Exception e){
          // Any failure, including a bad source or a template error, is rethrown with a message
          // naming this kind of data.
          throw (Exception)HLogMgr.hAddMessage(e,"Echec à la transformation d'une donnée de type \'externe\'."); 
        }
      }else{
        // With several templates the output of each feeds the next as SAX events, so no
        // intermediate text is built.
        SAXTransformerFactory vTransFact=(SAXTransformerFactory)new TransformerFactoryImpl();
        try{
          String vSourceString=fSource.getString(pDialog, pOwner, pArguments);
          Writer vWriterSortie=pWriter;
          if(sTrace.hIsActive()){
            sTrace.hPublishDebug(vSourceString);
            vWriterSortie=new StringWriter();
          }
          TransformerHandler[] vTransfHandlers=new TransformerHandler[fTransforms.size()];
          IHSource vResolver=vService.hGetUnivers().hGetEspacePublications().hFindSource(null);
          vResolver.hSetAliasResolver((IHAliasResolver)vService.hGetPrescription());
          IWContenuMgr vContenuMgr=vService.hGetUnivers().hGetContenuMgr();
          for(int i=0;i<vTransfHandlers.length;i++){
            vTransfHandlers[i]=vTransFact.newTransformerHandler((Templates)fTransforms.get(i));
            // Each stage gets the same aliases, parameters and URI resolver as the single-template
            // path.
            vContenuMgr.hSetAliasPublic(vTransfHandlers[i].getTransformer(), vService.hGetPrescription());
            Transformer vTransformer=vTransfHandlers[i].getTransformer();
            vTransformer.setParameter("vDialog", pDialog);
            vTransformer.setParameter("vService", pOwner);
            if(pArguments!=null) vTransformer.setParameter("vArguments",pArguments);
            vTransformer.setURIResolver(vResolver); 
          }
          XMLReader vReader=XMLReaderFactory.createXMLReader();
          vReader.setContentHandler(vTransfHandlers[0]);
          // Registering the first handler as lexical handler too passes comments and CDATA
          // boundaries into the chain.
          vReader.setProperty("http://xml.org/sax/properties/lexical-handler", vTransfHandlers[0]);
          // Links stage i-1 to stage i. With three templates: h0 feeds h1 and h1 feeds h2, then
          // the line below sends h2 to the writer.
          for(int i=1;i<vTransfHandlers.length;i++){
            vTransfHandlers[i-1].setResult(new SAXResult(vTransfHandlers[i]));
          }
          vTransfHandlers[vTransfHandlers.length-1].setResult(new StreamResult(vWriterSortie));
          StringReader vStrReader = new StringReader(vSourceString);
          // Parsing the source string drives the whole chain; output appears only as the last
          // stage finishes.
          vReader.parse(new InputSource(vStrReader));
          if(vWriterSortie!=pWriter){
            vSourceString=((StringWriter)vWriterSortie).getBuffer().toString();
            sTrace.hPublishDebug(vSourceString);
            pWriter.write(vSourceString);
          }
        }catch(Exception e){
          throw (Exception)HLogMgr.hAddMessage(e,"Echec à la transformation d\'un composant de sortie."); 
        }
      }
    }
  }

  @Override
  public void wSetMime(String pMimeType){
    // Interning lets equal mime strings share one instance; null is kept so getMime falls back to
    // text/plain.
    fMime=pMimeType==null?null:pMimeType.intern();
  }

  @Override
  public void wSetValue(IWService pService, String pValue, IHSource pDocSourceBase)
      throws Exception{
    // The pooled reader is released in finally even when parsing fails.
    XMLReader vXmlReader=HPoolXmlReader.hGet().hGetXmlReader(true,false);
    try{
      InputSource vInputSource=null;
      // External entities in the definition resolve against the base source.
      vXmlReader.setEntityResolver(pDocSourceBase);
      vInputSource=new InputSource(new StringReader(pValue));
      // The handler fills this object from the "sourceexterne" element as parsing proceeds.
      XSInitDonneeSaxHandler vHandler=new XSInitDonneeSaxHandler(this,pService, pDocSourceBase);
      vHandler.hSetTagRoot("sourceexterne");
      vHandler.hInitSaxHandlerForRoot(vXmlReader);
      vXmlReader.parse(vInputSource);
    }finally{
      HPoolXmlReader.hGet().hFreeXmlReader(vXmlReader);
    }
  }

  @Override
  public void wSetValueParRef(IWService pService, IHSource pDocSource) throws Exception{
    XMLReader vXmlReader=HPoolXmlReader.hGet().hGetXmlReader(true,false);
    // The stream is opened before try, and finally closes it only when it is non-null.
    InputStream vStream=pDocSource.hGetInputStream();
    try{
      InputSource vInputSource=null;
      vXmlReader.setEntityResolver(pDocSource);
      vInputSource=new InputSource(vStream);
      // The system id lets relative references in the definition resolve against the document's
      // location.
      vInputSource.setSystemId(pDocSource.hGetSystemId());
      XSInitDonneeSaxHandler vHandler=new XSInitDonneeSaxHandler(this,pService, pDocSource);
      vHandler.hSetTagRoot("sourceexterne");
      vHandler.hInitSaxHandlerForRoot(vXmlReader);
      vXmlReader.parse(vInputSource);
    }finally{
      if(vStream!=null) vStream.close();
      HPoolXmlReader.hGet().hFreeXmlReader(vXmlReader);
    }
  }

  @Override
  public boolean wSetValueParSaxHandler(IWService pService, HExtraitSaxHandler pHandlerPere, IHSource pDocSourceBase)
      throws Exception{
    XSInitDonneeSaxHandler vHandler=new XSInitDonneeSaxHandler(this,pService, pDocSourceBase);
    vHandler.hSetTagRoot("sourceexterne");
    // Reading continues on the parent's reader for the current element's children; true is always
    // returned.
    vHandler.hInitSaxHandlerForChildren(pHandlerPere.hGetXMLReader());
    return true;
  }

  /**
   * Compile un template XSL et l'ajoute à la liste des transformations.<br/>
   * Le template est soit :
   *
   * <ul>
   * <li>le texte fourni si la donnée n'est pas une référence</li>
   * <li>le fichier désigné par pTemplateSource si la donnée est une
   * référence</li>
   * </ul>
   *
   * @param pTemplateSource
   * @param pRessourceExt true si pTemplateSource designe le nom d'une ressource
   *          externe, false pour un simple texte.
   * @param pDocSource la source doc de la ressource externe si c'est le cas.
   * @throws Exception
   */
  public void xAddTransformXsl(String pTemplateSource, boolean pRessourceExt,
      IHSource pDocSource) throws Exception{
    TransformerFactory vTransFact=null;
    IHSource vDocSourceXsl=pDocSource;
    SAXSource vSource=null;
    InputStream vStream=null;
    XMLReader vXmlReader=HPoolXmlReader.hGet().hGetXmlReader(true,false);
    try{
      if(pRessourceExt){
        // The template file is looked up relative to pDocSource; from here on its own source
        // serves for entities and URIs.
        vDocSourceXsl=pDocSource.hFindSourceFromFile(pTemplateSource);
        vStream=vDocSourceXsl.hGetInputStream();
        InputSource vInputSource=new InputSource(vStream);
        vInputSource.setSystemId(vDocSourceXsl.hGetSystemId());
        vSource=new SAXSource(vXmlReader,vInputSource);
        // A missing file is reported only after the SAXSource is built, but before any
        // compilation.
        if(vStream==null) throw HLogMgr.hNewException("Le fichier template XSL \'"+pTemplateSource+"\' est introuvable.");
      }else{
        // Trimming keeps leading whitespace from preceding an XML declaration, which a parser
        // rejects. The definition's URI becomes the base for relative includes.
        InputSource vInputSource=new InputSource(new StringReader(pTemplateSource.trim()));
        vInputSource.setSystemId(vDocSourceXsl.hGetUri());
        vSource=new SAXSource(vXmlReader,vInputSource);
      }
      vXmlReader.setEntityResolver(vDocSourceXsl);
      vTransFact=(TransformerFactory)new TransformerFactoryImpl();
      // Includes and imports inside the XSL resolve through the template's own source.
      vTransFact.setURIResolver(vDocSourceXsl);
      Templates vTemplates = vTransFact.newTemplates(vSource);
      // The list is created on first use and added to, so the order of calls is the order of
      // application.
      if(fTransforms==null) fTransforms=new ArrayList();
      fTransforms.add(vTemplates);
    }catch(Exception e){
      // A compile failure is published and the method returns normally without adding a template.
      HLogMgr.hPublishException(e,"Echec à la compilation d\'un template XSL d'une donnée externe :\n"+pTemplateSource);
    }finally{
      if(vStream!=null) vStream.close();
      HPoolXmlReader.hGet().hFreeXmlReader(vXmlReader);
    }
  }

  protected void xInitEnd() throws Exception{
  }
}
