package com.velvevo.serializer;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * Interface d'un handler de SAX permettant l'optimisation des appels qui peuvent
 * être directement réalisés à partir d'un CharSequence
 */
public interface ISerializerHandler extends ContentHandler, LexicalHandler {
  /**
   * CharSequence variants let callers pass text without first copying it into a char array.
   */
  public void characters(CharSequence pText) throws SAXException;
  public void comment(CharSequence pText) throws SAXException ;
}
