/*
 * Copies a settings XML document through SAX into a temporary file and replaces the text of the
 * config-item named BaseFontHeight with a given value. getFilteredContent stores that value in a
 * static field and then parses through a new filter instance that reads it. The method is
 * synchronized because every instance reads the one static value, so overlapping calls would
 * otherwise pick up each other's value.
 */
package com.velvevo.s.oo.transform;

import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.fs.HSourceFs;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Remplace la valeur du config-item BaseFontHeight du fichier settings.xml d'un document OpenDocument.
 */
public class FormulaSettings extends XMLFilterImpl {

  /**
   * Replacement text for BaseFontHeight; when it is null, the item passes through unchanged.
   */
  protected static String fBaseFontHeight = null;
  
  public static synchronized IHSourceElem getFilteredContent(IHSourceElem pSrc, String pBaseFontHeight) throws Exception{
    File vTempFile = File.createTempFile("odfSettings",".xml");
    InputStream vSrc = pSrc.hGetInputStream();
    OutputStream vOut = new FileOutputStream(vTempFile);
    // Set before parsing, because startElement reads it for every element.
    fBaseFontHeight = pBaseFontHeight;
    try {
      XMLSerializer vSer = new XMLSerializer(vOut, new OutputFormat());
      vSer.setNamespaces(true);
      XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true,true);
      XMLReader vFilter = new FormulaSettings(vReader);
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
      IHSourceElem vElem = getFilteredContent(new HSourceFs(null, args[0]), args[1]);
      System.out.print(vElem.hGetUrlFileFormat());
    }catch(Exception e){
      System.err.println("Could not read file: "+args[0]);
      e.printStackTrace();
    }
  }
  public FormulaSettings() {
    super();
  }

  // Filtered XMLReader
  public FormulaSettings(XMLReader parent) {
    super(parent);
  }
  
  protected boolean fIsContentOverwrited = false;
  public void startElement(String pUri, String pLocalName, String pName, Attributes pAtts) throws SAXException {
    super.startElement(pUri, pLocalName, pName, pAtts);
    String vConfigNamespace = "urn:oasis:names:tc:opendocument:xmlns:config:1.0";
    String vConfigName = pAtts.getValue(vConfigNamespace, "name");
    // Cleared at every start tag, so suppression lasts from the matched config-item's start until
    // the next start tag of any element. Any text between the item's end and that next start tag
    // is dropped as well.
    fIsContentOverwrited = false;
    if(pLocalName == "config-item" && pUri == vConfigNamespace && vConfigName.equals("BaseFontHeight") && fBaseFontHeight != null){
      // The new value is sent as the element's text right after its start tag, and characters then
      // drops the original text.
      super.characters(fBaseFontHeight.toCharArray(), 0, fBaseFontHeight.length());
      fIsContentOverwrited = true;
    }
  }

  /* (non-Javadoc)
   * @see org.xml.sax.helpers.XMLFilterImpl#characters(char[], int, int)
   */
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    // Drops text while a replacement is active. For example, a BaseFontHeight item holding 12,
    // given the value 14, comes out holding only 14.
    if(fIsContentOverwrited == false) super.characters(pCh, pStart, pLength);
  }

}
