package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.xsldom.xpath.XPathContext;

import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Donnée dont la valeur est un script WebMacro produit par une XSL appliquée à l'élément source
 * du composant. Le script produit est ensuite porté par une {@link WDonneeWebMacroDynamique}.
 */
public class WDonneeXslWebMacro extends WDonneeXsl{

  /**
   * Publishes the generated script only while this trace is active.
   */
  static public HTrace sTraceXslWebMacro=HTraceMgr.hRegister(WDonneeXslWebMacro.class.getName(),"Affiche le script WebMacro produit par le premier xsl d'une donnée de type 'xsl-webmacro'.");

  
  public WDonneeXslWebMacro(){
  }
  
  /**
   * Niveau 3 : LA VALEUR DE LA DONNEE DEPEND DES INFORMATIONS LIEES AU CLIENT QUI
   * CONSOMME LE SERVICE.
   * 
   * @see com.velvevo.m.co.donnee.IData#getLevel()
   * @return 3
   */
  @Override
  public int getLevel() throws Exception{
    return 3;
  }

  /**
   * The value of this data exists only through the WebMacroDynamique object returned by
   * wSetComposant. Calling getString directly always fails.
   */
  @Override
  public String getString(IHDialog pDialog, Object pOwner, Object pArguments)
      throws Exception{
    throw HLogMgr.hNewException("Méthode sans objet : voire la classe WDonneeWebMacroDynamique.");
  }

  @Override
  public void writeValue(Writer pWriter, IHDialog pDialog, Object pOwner,
      Object pArguments) throws Exception{
    throw HLogMgr.hNewException("Méthode sans objet : voire la classe WDonneeWebMacroDynamique.");
  }

  /**
   * Produit le script WebMacro par la XSL et retourne la donnée dynamique correspondante.
   * @see com.velvevo.m.co.donnee.IAgentData#wSetComposant(com.velvevo.m.co.composant.IWComposant, com.velvevo.xsldom.xpath.XPathContext)
   */
  @Override
  public IAgentData wSetComposant(IWComposant pComposant, XPathContext pXPathContext)
      throws Exception{
    IHComposantType vCompType=pComposant.hGetComposantType();
    Transformer vTransformer=xGetTemplate(vCompType).newTransformer();
    // Relative URIs in the XSL are resolved through the sources space, with the composant
    // supplying the aliases.
    IHSource vResolver=pComposant.hGetUnivers().hGetEspaceSources().hFindSource(null);
    vResolver.hSetAliasResolver((IHAliasResolver)pComposant);
    vTransformer.setURIResolver(vResolver);
    vCompType.hGetUnivers().hGetContenuMgr().hSetAliasPublic(vTransformer, vCompType);
    StringWriter vWriter = HPoolBuffer.get().hGetStringWriter();
    DOMSource vSource=new DOMSource(pComposant.hGetElemSource());
    // Gives the DOM source a system id so relative references in the transformation have a base.
    vSource.setSystemId(vResolver.hGetSystemId());
    vTransformer.transform(vSource, new StreamResult(vWriter));
    StringBuffer buf=vWriter.getBuffer();
    // The text is copied and trimmed before the pooled writer goes back to the pool. The buffer
    // must not be read after hFreeStringWriter.
    String vScript = buf.substring(0).trim();
	HPoolBuffer.get().hFreeStringWriter(vWriter);
    if(sTraceXslWebMacro.hIsActive())
      sTraceXslWebMacro.hPublishDebug("Script webmacro produit par la XSL pour "+pComposant+" : \n"+vScript);
    WDonneeWebMacroDynamique vDonneeComp = new WDonneeWebMacroDynamique(pComposant, vScript);
    return vDonneeComp;
  }
}
