package com.velvevo.m.co.composant;

import com.velvevo.m.co.donnee.HContextDonnee;

import org.xml.sax.ContentHandler;
import org.xml.sax.XMLReader;

/**
 * Lecteur SAX d'une feuille de comportement : il renseigne le type de composant qu'on lui donne.
 */
public interface IHComposantTypeLoader extends ContentHandler {

  /**
   * Must be set before parsing: HComposantTypeLoader attaches the data it creates to this type.
   */
  public void hSetCompType(IHComposantType pCompType);

  public void hSetXmlReader(XMLReader pXmlReader);

  /**
   * HComposantTypeLoader resolves an href through this context's document source, so it must be
   * set before such a datum is read.
   */
  public void hSetContextDonnee(HContextDonnee pContextDonnee);

  /**
   * Classe des types de composant que ce lecteur construit par défaut.
   */
  public Class xGetClassComposantType();
}
