package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.xsldom.xalan.processor.TransformerFactoryImpl;

import eu.velvevo.core.dialog.IDialog;

import java.io.StringReader;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * Donnée dont le contenu est une XSL : le texte de la feuille, ou son chemin dans l'espace des
 * publications si fRessource. Les sous-classes l'appliquent (au composant, à une source) ; la
 * feuille est compilée une fois, au premier usage.
 */
public abstract class WDonneeXsl extends WDonnee {

  /**
   * La feuille compilée ; non sérialisée, elle est recompilée au premier usage suivant.
   */
  protected transient Templates fTemplate = null;

  public WDonneeXsl(){
    super();
  }

  /**
   * La feuille compilée. Ses inclusions et document() sont résolus dans l'espace des sources de
   * l'univers du type de composant, avec ses alias.
   */
  protected synchronized Templates xGetTemplate(IHComposantType pCompType) throws Exception{
    // Synchronized, so concurrent first calls compile only once. fRessource and fContent are read
    // only at that first compilation, and later changes to them are not seen while fTemplate is
    // cached.
    if(fTemplate == null){
      TransformerFactory vFactory = new TransformerFactoryImpl();
      IHSource vResolver = pCompType.hGetUnivers().hGetEspaceSources().hFindSource(null);
      // Aliases apply only when the component type implements IHAliasResolver. Otherwise the
      // resolver keeps whatever alias resolver it already had.
      if(pCompType instanceof IHAliasResolver) vResolver.hSetAliasResolver((IHAliasResolver)pCompType);
      vFactory.setURIResolver(vResolver);
      StreamSource vXsl;
      if(fRessource){
        // When fRessource is set, fContent is a path in the publication space rather than
        // stylesheet text.
        vXsl = new StreamSource(pCompType.hGetUnivers().hGetEspacePublications().hFindElemByPath(fContent).hGetReader());
      }else{
        vXsl = new StreamSource(new StringReader(fContent));
      }
      // The resolver's system id becomes the stylesheet's base, so relative hrefs in it resolve
      // from the source space.
      vXsl.setSystemId(vResolver.hGetSystemId());
      fTemplate = vFactory.newTemplates(vXsl);
    }
    return fTemplate;
  }

  @Override
  public String getUrlRes(IDialog pDialog, Object pOwner, Object pArguments) throws Exception{
    throw new Exception("Cette donn\u00e9e n'est pas une ressource statique.");
  }

  @Override
  public boolean isResRef(IDialog pDialog, Object pOwner, Object pArguments) throws Exception{
    return false;
  }
}
