package eu.velvevo.diff.bcd.config;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.commons.util.xml.SaxNsResolver;

import org.xml.sax.Attributes;

/**
 * Permet à des analyzers de s'initialiser à partir des attributs du tag &lt;analyzer ..&gt;
 */
public interface IDiffAnalyzerInitFromXml {

  /**
   * Permet d'initialiser son contenu à partir de la factory. Si méthode retourne un non null, alors ce sera ce handler qui sera utilisé pour traiter
   * les éventuels fils de la config.
   * 
   * @param pAttributes les attributs du tag decrivant l'analyseur dans la config.
   * @param pNSResolver le resolver de namespace pour resolver les qname en ns,lname
   * @return null, ou le handler à utiliser pour préparser les enfant.
   * @throws Exception
   */
  IFragmentSaxHandler initFromXml(Attributes pAttributes, SaxNsResolver pNSResolver) throws Exception;
}
