package com.velvevo.serializer.simple;

import com.velvevo.serializer.ISerializerHandler;

import java.io.Closeable;

/**
 * Interface de base pour la création de documents xml. Il n'y a pas ici de
 * notion de namespaces.
 */
public interface IXmlWriter extends ISerializerHandler, Closeable {

  /**
   * Only valid between writeStartTag and writeEndOpenTag or writeEndEmptyTag. Adds name="value" to
   * the start tag still being built.
   */
  public void writeAttribute(String pAttName, CharSequence pContents) throws Exception;

  /**
   * </MonTag>
   * 
   * @param pTagName
   * @throws Exception
   */
  public void writeCloseTag(String pTagName) throws Exception;

  /**
   * <MonTag/>
   * 
   * @param pTagName
   * @throws Exception
   */
  public void writeEmptyTag(String pTagName) throws Exception;

  /**
   * Obligatoire seulement si la balise vient d'être ouverte avec un <code>writeStartTag</code> <code>/></code>
   */
  public void writeEndEmptyTag() throws Exception;

  /**
   * Obligatoire seulement si la balise vient d'être ouverte avec un <code>writeStartTag</code> <code>></code>
   */
  public void writeEndOpenTag() throws Exception;

  public void writeHeaderXml(String pEncoding) throws Exception;

  /**
   * <MonTag>
   * 
   * @param pTagName
   * @throws Exception
   */
  public void writeOpenTag(String pTagName) throws Exception;

  /**
   * <MonTag...
   * 
   * @param pTagName
   * @throws Exception
   */
  public void writeStartTag(String pTagName) throws Exception;

  /**
   * <MonTag>UnTexte</MonTag>
   * 
   * @param pTagName
   * @throws Exception
   */
  public void writeTag(String pTagName, String pContents) throws Exception;

  public void writeText(CharSequence pText) throws Exception;

  public void writeText(char[] pCh, int pStart, int pLength) throws Exception;

  public void writeComment(CharSequence pText) throws Exception;

  public void writeComment(char[] pCh, int pStart, int pLength) throws Exception;

  
  /**
   * Permet d'écrire un fragment xml tel quel, sans échappement
   * @param pText
   * @throws Exception
   */
  public void writeXmlFragment(CharSequence pText) throws Exception;
}
