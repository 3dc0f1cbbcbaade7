/*
 * Contract for a SAX content handler that can be installed on a running XMLReader to parse a whole
 * document, one element, or the children of the current element.
 */
package eu.velvevo.commons.util.xml;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.XMLReader;

public interface IFragmentSaxHandler extends ContentHandler {

  public XMLReader getXMLReader();
  
  public void initSaxHandlerForRoot(XMLReader pReader);
  
  public void initSaxHandlerForElement(XMLReader pReader, String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception ;
  
  public void initSaxHandlerForChildren(XMLReader pReader);
}
