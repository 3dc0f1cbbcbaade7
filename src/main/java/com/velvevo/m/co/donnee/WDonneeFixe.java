/*
 * Holds a fixed value that is either inline text or a reference to a source node, and serves it as
 * a string, a stream, a DOM node or a resource URL without depending on the dialog or owner.
 * fContent is a String or an ISrcNode, and each accessor tests its class, reading a node through
 * SrcFeatureStreams with the charset from xGetEncoding. Text is stored through xSetStaticValue,
 * which subclasses can override. A reference is either copied into text at once or kept as the
 * node, depending on sCopyRef. compute and initDataForAgent return this same instance, which
 * serves both the dialog-based and the argument-free accessors.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.mime.MimeMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtType;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;

import java.io.Reader;
import java.io.Writer;

import org.w3c.dom.Node;

public class WDonneeFixe implements IAgtData, IServiceData, IComputedData, Cloneable{

  /**
   * Charset used for referenced sources when fMime names none; it is shared by every instance.
   */
  public static String sEncodingFileRef = "UTF-8";
  /**
   * When true, a referenced source is read into a String at set time, so later reads no longer
   * touch the source; when false, the ISrcNode itself is kept.
   */
  public static boolean sCopyRef = false;

  /**
   * Holds either a String or an ISrcNode; the accessors cast anything that is not a String to
   * ISrcNode.
   */
  protected Object fContent = "";
  protected String fMime = null;

  public WDonneeFixe(){
  }

  /*
   * Pas de compute(). La definition de la donnée est statique au sein d'une classe d'exécution.
   */
  @Override
  public final IComputedData compute(IDialog pDialog, Object pOwner, Object pArguments, boolean pAddOwnerToExecStack) throws Exception{
    // The stored value is itself the computed result, so every caller shares this instance and no
    // per-call object is made.
    return this;
  }

  /*
   * Donnée statique.
   */
  public final int getLevel(){
    return 1;
  }

  /*
   * Renvoi le type mime de la donnée.
   */
  @Override
  public final String getMime(IDialog pDialog, Object pOwner, Object pArguments) throws Exception{
    return fMime == null ? "text/plain" : fMime;
  }

  @Override
  public final String getUrlRes(IDialog pDialog, Object pOwner, Object pArguments) throws Exception{
    // Only a kept source node has a URL; inline text throws, including text copied from a
    // reference.
    if(fContent.getClass() != String.class) return ((ISrcNode)fContent).getSrcUri();
    throw new Exception("Cette donn\u00e9e n'est pas une ressource statique.");
  }

  /*
   * Renvoi la valeur de la donnée en tant que String. Toutes ces méthodes ne pouvant être appelé uniquement si on est sûr du type de fContent.
   *
   */
  @Override
  public final String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception{
    // For a source node, the node's content size, truncated to int, is passed to buildString
    // together with the reader.
    if(fContent.getClass() != String.class) return StreamUtils.buildString(SrcFeatureStreams.newReader((ISrcNode)fContent, xGetEncoding()), (int)((ISrcNode)fContent).getContentSize());
    return (String)fContent;
  }

  @Override
  public Node getNode(IDialog pDialog, Object pOwner, Object pArguments) throws Exception{
    return HDonneeUtils.hGetNodeFromString(this, pDialog, pOwner, pArguments);
  }

  @Override
  public final boolean isResRef(IDialog pDialog, Object pOwner, Object pArguments) throws Exception{
    return (fContent.getClass() != String.class);
  }

  @Override
  public final void writeValue(Writer pWriter, IDialog pDialog, Object pOwner, Object pArguments) throws Exception{
    if(fContent.getClass() != String.class){
      Reader vReader = SrcFeatureStreams.newReader((ISrcNode)fContent, xGetEncoding());
      // A missing source is reported with the node's text in the message, rather than failing
      // later on a null reader.
      if(vReader == null) throw LogMgr.newException("Impossible de trouver la source : " + fContent);
      StreamUtils.write(vReader, pWriter);
    }else pWriter.write((String)fContent);
  }

  @Override
  public final String toString(){
    String vResult = "";
    vResult += "<donnee type=\"" + getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1) + "\">";
    if(fContent != null) vResult += "<contenu><![CDATA[" + fContent + "]]></contenu>";
    if(fMime != null) vResult += "<mime>" + fMime + "</mime>";
    // oui marks a referenced source, non marks inline text.
    if(fContent.getClass() != String.class) vResult += "<ressource>oui</ressource>";
    else vResult += "<ressource>non</ressource>";
    vResult += "</donnee>";
    return vResult;
  }

  /*
   * Renvoi la données.
   */
  public final IData initDataForAgent(IAgent pAgent, XPathContext pXPathContext) throws Exception{
    return this;
  }

  /*
   * Service.
   */

  /*
   * Set le type mime de la donnée.
   */
  public void wSetMime(String pMimeType){
    fMime = pMimeType == null ? null : pMimeType.intern();
  }

  /*
   * AgtTypeStatic.
   */
  @Override
  public void wSetValue(IAgtType pCompType, String pValue, IDataResolver pContextDonnee) throws Exception{
    xSetStaticValue(pCompType, pValue);
  }

  /*
   * Service.
   */
  @Override
  public final void wSetValue(IService pService, String pValue, ISrcNode pDocSourceBase) throws Exception{
    xSetStaticValue(pService, pValue);
  }

  /*
   * AgtTypeStatic.
   */
  @Override
  public final void wSetValueParRef(IAgtType pCompType, ISrcNode pDocSource) throws Exception{
    if(sCopyRef){
      String vContent = StreamUtils.buildString(SrcFeatureStreams.newReader(pDocSource, xGetEncoding()));
      xSetStaticValue(pCompType, vContent);
    }else fContent = pDocSource;
  }

  /*
   * Service.
   */
  @Override
  public final void wSetValueParRef(IService pService, ISrcNode pDocSource) throws Exception{
    if(sCopyRef){
      String vContent = StreamUtils.buildString(SrcFeatureStreams.newReader(pDocSource, xGetEncoding()));
      xSetStaticValue(pService, vContent);
    }else fContent = pDocSource;
  }

  /*
   * AgtTypeStatic.
   */
  @Override
  public final boolean wSetValueParSaxHandler(IAgtType pCompType, FragmentSaxHandlerBase pHandlerPere, IDataResolver pContextDonnee) throws Exception{
    // false tells the caller that this data does not take its value from the SAX fragment.
    return false;
  }

  /*
   * Service.
   */
  @Override
  public final boolean wSetValueParSaxHandler(IService pService, FragmentSaxHandlerBase pHandlerPere, ISrcNode pDocSourceBase) throws Exception{
    return false;
  }

  /*
   * Service sur AgtTypeStatic et AgtDataStatic !
   */
  protected void xSetStaticValue(IAgtType pCompType, String pValue) throws Exception{
    fContent = pValue;
  }

  /*
   * Service sur AgtTypeStatic et AgtDataStatic !
   */
  protected void xSetStaticValue(IService pService, String pValue) throws Exception{
    fContent = pValue;
  }


  @Override
  public String getMime() throws Exception{
    // Unlike the dialog-based getMime, there is no text/plain default: null is returned when no
    // mime was set.
    return fMime;
  }

  @Override
  public String getUrlRes() throws Exception{
    throw new Exception("Cette donn\u00e9e n'est pas une ressource statique.");
  }
  @Override
  public String getString() throws Exception{
    if(fContent.getClass() != String.class) return StreamUtils.buildString(SrcFeatureStreams.newReader((ISrcNode)fContent, xGetEncoding()), (int)((ISrcNode)fContent).getContentSize());
    return (String)fContent;
  }

  @Override
  public Node getNode() throws Exception{
    return HDonneeUtils.hGetNodeFromString(this);
  }

  @Override
  public boolean isResRef() throws Exception{
    return (fContent.getClass() != String.class);
  }

  @Override
  public void writeValue(Writer pWriter) throws Exception{
    if(fContent.getClass() != String.class){
      StreamUtils.write(SrcFeatureStreams.newReader((ISrcNode)fContent, xGetEncoding()), pWriter);
    }else pWriter.write((String)fContent);
  }


  /*
   * Renvoi un encoding, les données fixes doivent spécifié un en mime type lorsqu'il y a des fichiers de contenu.
   */
  protected String xGetEncoding(){
    // For example, when fMime is null, or MimeMgr extracts no charset from it, the result is
    // sEncodingFileRef, which is UTF-8 unless changed.
    if (fMime != null){
      String vEnc = MimeMgr.extractCharsetFromContentType(fMime);
      if(vEnc != null) return vEnc;
    }
    return sEncodingFileRef;
  }
}
