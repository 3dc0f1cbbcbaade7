/*
 * Holds a fixed DOM node as the data's value, serving it directly as a node and as text or a
 * stream by serialising it through HDonneeUtils. The node is set only by wSetNode or by the SAX
 * setters, which build it from the parent handler's XML fragment; the string and reference setters
 * do nothing. compute and initDataForAgent return this same instance, so every caller shares the
 * node.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.src.ISrcNode;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtType;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;

import java.io.Writer;

import org.w3c.dom.Node;

public class WDonneeNodeFix implements IAgtData, IServiceData, IComputedData, Cloneable{
  
  /**
   * Starts as NULL_NODE and is replaced only by wSetNode or by a SAX setter.
   */
  protected Node fNode = NULL_NODE;
  /**
   * Defaults to text/xml, and wSetMime(null) restores this default rather than clearing it.
   */
  protected String fMime = "text/xml";
  
  public WDonneeNodeFix(){
  }
  
  /*
   * Pas de compute(). La definition de la donnée est statique au sein d'une classe d'exécution.  
   */
  @Override
  public final IComputedData compute(IDialog pDialog, Object pOwner, Object pArguments, boolean pAddOwnerToExecStack) throws Exception{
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
    throw new Exception("Cette donn\u00e9e n'est pas une ressource statique.");
  }
  
  @Override
  public final String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception{
    // Text is produced from the node by HDonneeUtils each time, so no string form is stored.
    return HDonneeUtils.hGetStringFromNode(this);
  }
  
  @Override
  public Node getNode(IDialog pDialog, Object pOwner, Object pArguments) throws Exception{
    // Returns the stored node itself, so any change the caller makes to it alters this data for
    // every later use.
    return fNode;
  }
  
  @Override
  public final boolean isResRef(IDialog pDialog, Object pOwner, Object pArguments) throws Exception{
    return false;
  }
  
  @Override
  public final void writeValue(Writer pWriter, IDialog pDialog, Object pOwner, Object pArguments) throws Exception{
    HDonneeUtils.hWriteFromNode(this, pWriter);
  }

  @Override
  public final String toString(){
    String vResult = "";
    vResult += "<donnee type=\"" + getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1) + "\">";
    if(fNode != null){
      try{
        // Serialisation errors are caught so that toString does not throw; in that case the
        // contenu element is left out.
        vResult += "<contenu>" + HDonneeUtils.hGetStringFromNode(fNode) + "</contenu>";
      }catch(Exception e){}
    }
    if(fMime != null) vResult += "<mime>" + fMime + "</mime>";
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
    fMime = pMimeType == null ? "text/xml" : pMimeType.intern();
  }
  
  /*
   * AgtTypeStatic.
   */
  public void wSetValue(IAgtType pCompType, String pValue, IDataResolver pContextDonnee) throws Exception{
  }
  
  /*
   * Service.
   */
  public final void wSetValue(IService pService, String pValue, ISrcNode pDocSourceBase) throws Exception{
  }

  /*
   * AgtTypeStatic.
   */
  public void wSetNode(IAgtType pCompType, Node pNode, IDataResolver pContextDonnee) throws Exception{
    fNode = pNode;
  }
  
  /*
   * AgtTypeStatic.
   */
  public final void wSetValueParRef(IAgtType pCompType, ISrcNode pDocSource) throws Exception{
  }
  
  /*
   * Service.
   */
  public final void wSetValueParRef(IService pService, ISrcNode pDocSource) throws Exception{
  }
  
  /*
   * AgtTypeStatic.
   */
  public final boolean wSetValueParSaxHandler(IAgtType pCompType, FragmentSaxHandlerBase pHandlerPere, IDataResolver pContextDonnee) throws Exception{
    // A new handler is attached to the parent handler's XML reader, and its node becomes the
    // value; returning true tells the caller that this data handled the fragment.
    XSaxHandlerToDom vHandler = new XSaxHandlerToDom();
    vHandler.hSetXmlReader(pHandlerPere.getXMLReader());
    fNode = vHandler.hGetNode();
    return true;
  }
  
  /*
   * Service.
   */
  public final boolean wSetValueParSaxHandler(IService pService, FragmentSaxHandlerBase pHandlerPere, ISrcNode pDocSourceBase) throws Exception{
    // Same steps as the agent-type variant; the service and the source base are not used.
    XSaxHandlerToDom vHandler = new XSaxHandlerToDom();
    vHandler.hSetXmlReader(pHandlerPere.getXMLReader());
    fNode = vHandler.hGetNode();
    return true;
  }
  
  
  @Override
  public String getMime() throws Exception{
    return fMime;
  }

  @Override
  public String getUrlRes() throws Exception{
    throw new Exception("Cette donn\u00e9e n'est pas une ressource statique.");
  }

  @Override
  public String getString() throws Exception{
    // Serialises fNode through HDonneeUtils, the same path as the dialog-based getString.
    return HDonneeUtils.hGetStringFromNode(this);   
  }

  @Override
  public Node getNode() throws Exception{
    return fNode;
  }

  @Override
  public boolean isResRef() throws Exception{
    return false;
  }

  @Override
  public void writeValue(Writer pWriter) throws Exception{
    HDonneeUtils.hWriteFromNode(this, pWriter);
  }
  
}
