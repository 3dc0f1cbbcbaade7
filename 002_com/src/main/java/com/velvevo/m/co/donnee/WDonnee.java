package com.velvevo.m.co.donnee;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.agt.IAgtType;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;

import org.w3c.dom.Node;

/**
 * Base for data held as text in fContent. The agent-type and service setters both end in
 * xSetStaticValue, so a subclass overrides that pair to transform or interpret the text.
 */
public abstract class WDonnee implements IAgtData, IServiceData{

  /**
   * Starts as "" rather than null, so getters see empty text before any value is set. A setter can
   * still store null, which is why toString checks for it.
   */
  protected String fContent = "";
  protected String fMime = null;
  
  public WDonnee(){
  }
  
  /*
   * Les données n'utilisent pas encore les variables en classe d'exécution.
   */
  @Override
  public IComputedData compute( IDialog pDialog, Object pOwner,
      Object pArguments, boolean pAddOwnerToExecStack) throws Exception {
    // Returns a wrapper rather than this, so each computation carries the dialog, owner and
    // arguments it was given.
    return new ComputedDataWrapper(pDialog, this, pOwner, pArguments, pAddOwnerToExecStack);
  }
    
  /*
   * Renvoi le type mime de la donnée.
   */
  public final String getMime(IDialog pDialog, Object pOwner, Object pArguments) throws Exception{
    // An unset mime reads as text/plain. The field itself stays null, so toString omits the mime
    // element.
    return fMime == null ? "text/plain" : fMime;
  }

  @Override
  public Node getNode(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    return HDonneeUtils.hGetNodeFromString(this, pDialog, pOwner, pArguments);
  }

  /*
   * Retour la données en au format forme XML.
   */
  public String toString(){
    String vResult = "";
    vResult += "<data type=\"" + getClass().getSimpleName()+ "\">";
    if(fContent != null)vResult += "<contenu><![CDATA[" + fContent + "]]></contenu>";
    if(fMime != null)vResult += "<mime>" + fMime + "</mime>";
    vResult += "</data>";
    return vResult;
  }
  
  
  /*
   * Service.
   */
  
  /*
   * Set le type mime de la donnée.
   */
  public void wSetMime(String pMimeType){
    // Interned so equal mime strings share one instance.
    fMime = pMimeType == null ? null : pMimeType.intern();
  }
  
  /*
   * AgtTypeStatic.
   */
  public void wSetValue(IAgtType pAgtType, String pValue, IDataResolver pContextDonnee) throws Exception{
    xSetStaticValue(pAgtType, pValue);
  }
  
  /*
   * Service.
   */
  public void wSetValue(IService pService, String pValue, ISrcNode pDocSourceBase) throws Exception{
    xSetStaticValue( pService, pValue);
  }
  
  /*
   * AgtTypeStatic.
   */
  public void wSetValueParRef(IAgtType pAgtType, ISrcNode pDocSource) throws Exception{
    // Reads the whole source, passing null as the encoding argument, and stores the text as if it
    // had been given literally.
    String vContent = StreamUtils.buildString(SrcFeatureStreams.newReader(pDocSource, null));
    xSetStaticValue(pAgtType, vContent);
  }
  
  /*
   * Service.
   */
  public void wSetValueParRef(IService pService, ISrcNode pDocSource) throws Exception{
    String vContent = StreamUtils.buildString(SrcFeatureStreams.newReader(pDocSource, null));
    xSetStaticValue( pService, vContent);
  }
  
  /*
   * AgtTypeStatic.
   */
  public boolean wSetValueParSaxHandler(IAgtType pAgtType, FragmentSaxHandlerBase pHandlerPere, IDataResolver pContextDonnee) throws Exception{
    // No SAX form here: false tells the caller this data was not set from the handler.
    return false;
  }
  
  /*
   * Service.
   */
  public boolean wSetValueParSaxHandler(IService pService, FragmentSaxHandlerBase pHandlerPere, ISrcNode pDocSourceBase) throws Exception{
    return false;
  }

  /*
   * Service sur AgtTypeStatic et AgtDataStatic !
   */
  protected void xSetStaticValue(IAgtType pAgtType, String pValue) throws Exception{
    fContent = pValue;
  }
  
  /*
   * Service sur AgtTypeStatic et AgtDataStatic !
   */
  protected void xSetStaticValue(IService pService, String pValue) throws Exception{
    fContent = pValue;
  }

  
  
}
