package com.velvevo.s.fw.util.xml;

import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;

/**
 * State of a SAX parse in progress: the reader and, optionally, a start-element event already
 * consumed from it. This lets another handler take over the same parse.
 */
public class HSaxParsingEnCours {

  private XMLReader fXmlReader = null;

  private String fLastStartElementUri = null;

  private String fLastStartElementLocalName = null;

  private String fLastStartElementQName = null;

  private Attributes fLastStartElementAttributes = null;

  public HSaxParsingEnCours(){
    super();
  }

  public HSaxParsingEnCours(XMLReader pXmlReader){
    super();
    fXmlReader = pXmlReader;
  }

  public HSaxParsingEnCours(XMLReader pXmlReader, String pLastStartElementUri,String pLastStartElementLocalName,String pLastStartElementQName,Attributes pLastStartElementAttributes){
    super();
    fXmlReader = pXmlReader;
    fLastStartElementUri = pLastStartElementUri;
    fLastStartElementLocalName = pLastStartElementLocalName;
    fLastStartElementQName = pLastStartElementQName;
    fLastStartElementAttributes = pLastStartElementAttributes;
  }

  public void hForward(HExtraitSaxHandler pSaxHandler) throws Exception{
    // A null local name means there is no pending element, so the handler only takes over the
    // reader.
    if (fLastStartElementLocalName == null){
      pSaxHandler.hSetXmlReader(fXmlReader, false);
    }else{
      // The pending start element is replayed to the new handler, so it sees the element it takes
      // over from its start. The flag is true only in this case.
      pSaxHandler.hSetXmlReader(fXmlReader, true);
      pSaxHandler.startElement(fLastStartElementUri, fLastStartElementLocalName, fLastStartElementQName, fLastStartElementAttributes);
    }
  }

  /**
   * @return Retourne le champ attributes du dernier élément.
   */
  public Attributes hGetLastStartElementAttributes() {
    return fLastStartElementAttributes;
  }

  /**
   * @return Retourne le champ localName du dernier élément.
   */
  public String hGetLastStartElementLocalName() {
    return fLastStartElementLocalName;
  }

  /**
   * @return Retourne le champ qName du dernier élément.
   */
  public String hGetLastStartElementQName() {
    return fLastStartElementQName;
  }

  /**
   * @return Retourne le champ uri du dernier élément.
   */
  public String hGetLastStartElementUri() {
    return fLastStartElementUri;
  }

  /**
   * @return Retourne le champ xmlReader.
   */
  public XMLReader hGetXmlReader() {
    return fXmlReader;
  }


  /**
   * @param pLastStartElementAttributes Le nouveau champ pLastStartElementAttributes.
   */
  public void hSetLastStartElementAttributes(Attributes pLastStartElementAttributes) {
    fLastStartElementAttributes = pLastStartElementAttributes;
  }

  /**
   * @param pLastStartElementLocalName Le nouveau champ pLastStartElementLocalName.
   */
  public void hSetLastStartElementLocalName(String pLastStartElementLocalName) {
    fLastStartElementLocalName = pLastStartElementLocalName;
  }

  /**
   * @param pLastStartElementQName Le nouveau champ pLastStartElementQName.
   */
  public void hSetLastStartElementQName(String pLastStartElementQName) {
    fLastStartElementQName = pLastStartElementQName;
  }

  /**
   * @param pLastStartElementUri Le nouveau champ pLastStartElementUri.
   */
  public void hSetLastStartElementUri(String pLastStartElementUri) {
    fLastStartElementUri = pLastStartElementUri;
  }

  /**
   * @param pXmlReader Le nouveau champ pXmlReader.
   */
  public void hSetXmlReader(XMLReader pXmlReader) {
    fXmlReader = pXmlReader;
  }
}
