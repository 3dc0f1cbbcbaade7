package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;
import com.velvevo.xsldom.xpath.XPath;

import eu.velvevo.core.dialog.IDialog;

/**
 * Donnée dont le contenu est une expression XPath, compilée une fois lue dans la feuille de
 * comportement (xInitDonneeFc) ; les sous-classes l'évaluent.
 */
public abstract class WDonneeXPath extends WDonnee {

  /**
   * L'expression compilée ; non sérialisée, elle est recompilée à la lecture suivante.
   */
  protected transient XPath fXPathCompiled = null;

  public WDonneeXPath(){
    super();
  }

  @Override
  protected void xInitDonneeFc(IHComposantType pCompType) throws Exception{
    // Compiled once as a SELECT expression. The namespace context used at evaluation is supplied
    // separately by the subclass at execute time.
    fXPathCompiled = new XPath(fContent, null, new PrefixResolverStatic(null), XPath.SELECT);
  }

  @Override
  public String getUrlRes(IDialog pDialog, Object pOwner, Object pArguments) throws Exception{
    // This always throws. isResRef always returns false here, so callers that check it first never
    // reach this exception.
    throw new Exception("Cette donn\u00e9e n'est pas une ressource statique.");
  }

  @Override
  public boolean isResRef(IDialog pDialog, Object pOwner, Object pArguments) throws Exception{
    return false;
  }
}
