package eu.velvevo.diff.bcd.config;

import eu.velvevo.commons.util.xml.SaxNsResolver;
import eu.velvevo.diff.tree.api.IDiffNode;

import org.xml.sax.Attributes;

/**
 * permet de créer un service faisant le match et permetttant d'initialisé un matcher.
 * 
 */
public interface IDiffCustomAnalyzerMatcher {

  /**
   * Est-ce que le node doit matcher cet analyseur?
   * 
   * @param pNode
   * @return true,si le node matche
   */
  boolean isMatch(IDiffNode pNode);

  /**
   * Appelé après la créastion du matcher; contient le attributs du tag de la config. ceci afain de pouvoir paramétrer la matcher.
   * 
   * @param pAtts
   * @param pNsResolver
   */
  void initFromXml(Attributes pAtts, SaxNsResolver pNsResolver);
}
