package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;
import com.velvevo.s.fw.utils.stream.HStream;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtType;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base for data held as text in fContent. The agent-type and service setters both end in
 * xSetStaticValue, so a subclass overrides that pair to transform or interpret the text.
 */
public abstract class WDonnee implements IAgtData, IServiceData, IAgentData{

  /**
   * Starts as "" rather than null, so getters see empty text before any value is set. A setter can
   * still store null, which is why toString checks for it.
   */
  protected String fContent = "";
  protected String fMime = null;
  /**
   * true when fContent is the path of the value in the publications space rather than the value
   * itself (read by the subclasses that load their script or template from there).
   */
  protected boolean fRessource = false;
  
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

  
  
  /*
   * AgtTypeStatic : la donnée ne dépend pas de l'agent, elle-même.
   */
  public IData initDataForAgent(IAgent pAgent, XPathContext pXPathContext) throws Exception{
    return this;
  }

  /*
   * CompType (composants de l'ancienne génération) : mêmes étapes que pour un type d'agent.
   */
  public void wSetValue(IHComposantType pCompType, String pValue, IHContextDonnee pContext) throws Exception{
    xSetStaticValue(pCompType, pValue);
  }

  public void wSetValueParRef(IHComposantType pCompType, IHSource pDocSource) throws Exception{
    xSetStaticValue(pCompType, HStream.hGetString(pDocSource.hGetReader()));
  }

  public boolean wSetValueParSaxHandler(IHComposantType pCompType, HExtraitSaxHandler pHandlerPere, IHContextDonnee pContext) throws Exception{
    return false;
  }

  /*
   * La donnée ne dépend pas du composant : elle-même.
   */
  public IAgentData wSetComposant(IWComposant pComposant, XPathContext pXPathContext) throws Exception{
    return this;
  }

  public IAgentData wSetComposant(IWComposant pComposant, Element pNodeRoot, IHSource pSource) throws Exception{
    return this;
  }

  /*
   * CompType : la valeur est gardée, puis la sous-classe prépare ce qu'elle en tire (xInitDonneeFc).
   */
  protected void xSetStaticValue(IHComposantType pCompType, String pValue) throws Exception{
    fContent = pValue;
    xInitDonneeFc(pCompType);
  }

  /*
   * Préparation de la donnée après sa lecture dans la feuille de comportement : rien ici.
   */
  protected void xInitDonneeFc(IHComposantType pCompType) throws Exception{
  }

}
