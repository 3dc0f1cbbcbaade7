/*
 * Adds a non-breaking space to each OpenDocument text:p paragraph that ends with no visible text,
 * and passes every other SAX event through unchanged. getFilteredContent connects a pooled reader
 * through this filter to an XMLSerializer and writes the output to a temporary file, which it
 * returns as a file source. startElement, characters and endElement share one paragraph flag, so
 * one filter instance serves only one parse at a time.
 */
package com.velvevo.s.oo.transform;

import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.fs.HSourceFs;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.CharBuffer;
import java.util.regex.Pattern;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * SAX filter: when an empty text:p tag is found, it fills this tag with a non breaking space caracter.
 */
public class BugsOoFilter extends XMLFilterImpl {

  /**
   * A chunk holding any non-space character clears the empty flag. A chunk of only whitespace does
   * not count.
   */
  public static final Pattern isText = Pattern.compile("\\S+");
  
  /**
   * Reads the whole source and closes both streams even when parsing fails. It returns a source on
   * the temporary file's canonical path.
   */
  public static IHSourceElem getFilteredContent(IHSourceElem pSrc) throws Exception{
    File vTempFile = File.createTempFile("OoBugFilter",".xml");
    InputStream vSrc = pSrc.hGetInputStream();
    OutputStream vOut = new FileOutputStream(vTempFile);
    try {
      XMLSerializer vSer = new XMLSerializer(vOut, new OutputFormat());
      vSer.setNamespaces(true);
      XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true,true);
      XMLReader vFilter = new BugsOoFilter(vReader);
      vFilter.setContentHandler(vSer);
      vFilter.setDTDHandler(vSer);      
      vFilter.parse(new InputSource(vSrc));
    } finally {
      if(vSrc != null) try{vSrc.close();}catch(Exception ignore){}
      if(vOut != null) try{vOut.close();}catch(Exception ignore){}    
    }
    return new HSourceFs(null, vTempFile.getCanonicalPath());
  }
  
  public static void main(String[] args) {
    try{
      IHSourceElem vElem = getFilteredContent(new HSourceFs(null, args[0]));
      System.out.print(vElem.hGetUrlFileFormat());
    }catch(Exception e){
      System.err.println("Could not read file: "+args[0]);
      e.printStackTrace();
    }
  }
  
  /**
   * One-character buffer that is sent as the filler text of an empty paragraph.
   */
  protected static final char[] NBSP = new char[]{'\u00A0'};

  public BugsOoFilter() {
    super();
  }

  // Filtered XMLReader
  public BugsOoFilter(XMLReader parent) {
    super(parent);
  }

  /**
   * Set back to true at each text:p start and cleared by the first chunk that holds a non-space
   * character. There is only one flag, so text inside nested elements of the paragraph also clears
   * it.
   */
  protected boolean fIsPEmpty = true;
  
  public void startElement(String pUri, String pLocalName, String pName, Attributes pAtts) throws SAXException {
    super.startElement(pUri, pLocalName, pName, pAtts);
    // The names are compared with == against the literals, so a match needs the parser to hand
    // over these same String instances, as interned names are.
    if(pLocalName == "p" && pUri == "urn:oasis:names:tc:opendocument:xmlns:text:1.0"){
      fIsPEmpty = true;
    }
  }

  public void endElement(String pUri, String pLocalName, String pName) throws SAXException {
    // For a text:p holding only two spaces, the whitespace chunk leaves the flag true. The
    // non-breaking space is then written just before the end tag, after the two spaces.
    if(pLocalName == "p" && pUri == "urn:oasis:names:tc:opendocument:xmlns:text:1.0" && fIsPEmpty){
      super.characters(NBSP, 0, 1);
      fIsPEmpty = false;
    }
    super.endElement(pUri, pLocalName, pName);
  }
  
  public void characters(char pCh[], int pStart, int pLength) throws SAXException {
    super.characters(pCh, pStart, pLength);
    // The pLength test skips empty chunks, and find() on the wrapped slice looks only within
    // pStart to pStart+pLength.
    if(fIsPEmpty && pLength > 0 && isText.matcher(CharBuffer.wrap(pCh, pStart, pLength)).find()) fIsPEmpty =  false;
  }

}
