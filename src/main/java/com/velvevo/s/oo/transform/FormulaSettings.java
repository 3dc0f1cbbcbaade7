/*
 * Rewrites a settings.xml stream through a SAX filter into a new temp file. The text of the
 * config-item named BaseFontHeight is replaced by a given value, and every other event passes
 * through to an XMLSerializer unchanged. Both getFilteredContent overloads run the same pipeline:
 * take a pooled reader, wrap it in this filter, point it at the serializer, parse, and close both
 * streams even on failure. They differ only in source type and result type, and main runs the
 * first one from the command line.
 */
package com.velvevo.s.oo.transform;

import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.fs.HSourceFs;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.fs.mini.FsMiniFactory;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Correction de l'option BaseFontHeight dans le fichier settings.xml
 * 
 */
public class FormulaSettings extends XMLFilterImpl {
  /**
   * Replacement text; while null the file is copied unchanged.
   */
  protected String fBaseFontHeight = null;
  
  /**
   * Filtrage du content de type settings.xml afin de modifier l'option BaseFontHeight
   * 
   * @throws Exception
   */
  public static ISrcContent getFilteredContent(final ISrcContent pSrc, final String pBaseFontHeight) throws Exception {
    final File vTempFile = File.createTempFile("odfSettings", ".xml");
    final InputStream vSrc = pSrc.newInputStream(false);
    final OutputStream vOut = new FileOutputStream(vTempFile);
    XMLSerializer vSer;
    XMLReader vReader;
    try {
      vSer = new XMLSerializer(vOut, new OutputFormat());
      vSer.setNamespaces(true);
      vReader = HPoolXmlReader.hGet().hGetXmlReader(true, true);
      final FormulaSettings vFilter = new FormulaSettings(vReader);
      // Must be set before parse, since startElement reads it when the element is reached.
      vFilter.fBaseFontHeight = pBaseFontHeight;
      vFilter.setContentHandler(vSer);
      vFilter.setDTDHandler(vSer);
      vFilter.parse(new InputSource(vSrc));
    } finally {
      if (vSrc != null) try {vSrc.close();} catch (final Exception e) {}
      if (vOut != null) try {vOut.close();} catch (final Exception e) {}
    }
    // The temp file is not deleted here; the returned content points at it.
    return FsMiniFactory.newNodeFromCanonicalFile(vTempFile.getCanonicalFile(), true);
  }

  /**
   * Same filter for an older source element (IHSourceElem): the result is a file source on the temp
   * file, not deleted here.
   */
  public static IHSourceElem getFilteredContent(IHSourceElem pSrc, String pBaseFontHeight) throws Exception{
    File vTempFile = File.createTempFile("odfSettings",".xml");
    InputStream vSrc = pSrc.hGetInputStream();
    OutputStream vOut = new FileOutputStream(vTempFile);
    try {
      XMLSerializer vSer = new XMLSerializer(vOut, new OutputFormat());
      vSer.setNamespaces(true);
      XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true,true);
      FormulaSettings vFilter = new FormulaSettings(vReader);
      vFilter.fBaseFontHeight = pBaseFontHeight;
      vFilter.setContentHandler(vSer);
      vFilter.setDTDHandler(vSer);
      vFilter.parse(new InputSource(vSrc));
    } finally {
      if(vSrc != null) try{vSrc.close();}catch(Exception ignore){}
      if(vOut != null) try{vOut.close();}catch(Exception ignore){}
    }
    return new HSourceFs(null, vTempFile.getCanonicalPath());
  }
  
  
  /**
   * Retour des fichiers filtrés
   * 
   * args[0] = Chemin d'un fichier à filtrer
   * args[1] = valeur de l'option BaseFontHeight
   */
  public static void main(final String[] args) {
    try{
      final ISrcContent vElem = FormulaSettings.getFilteredContent(FsMiniFactory.newNodeFromPath(args[0], true), args[1]);
      System.out.print(SrcFeatureAlternateUrl.getFilePath(vElem));
    }  catch (final Exception e) {
      System.err.println("Could not read file: " + args[0]);
      e.printStackTrace();
    }
  }
  
  
  public FormulaSettings() {
    super();
  }

  public FormulaSettings(final XMLReader parent) {
    super(parent);
  }

  /**
   * True from the start of the matched config-item until the next start tag, and while true the
   * incoming text is dropped.
   */
  protected boolean fIsContentOverwrited = false;
  @Override
  public void startElement(final String pUri, final String pLocalName, final String pName, final Attributes pAtts) throws SAXException {
    super.startElement(pUri, pLocalName, pName, pAtts);
    final String vConfigNamespace = "urn:oasis:names:tc:opendocument:xmlns:config:1.0";
    final String vConfigName = pAtts.getValue(vConfigNamespace, "name");
    // Reset on every start tag, so suppression never outlasts the next element.
    fIsContentOverwrited = false;
    if (pLocalName == "config-item" && pUri == vConfigNamespace && vConfigName.equals("BaseFontHeight") && fBaseFontHeight!=null) {
      // The new value is written right after the start tag, and characters then drops the original
      // text; for example, a value of 12 with "10" given comes out as 10.
      super.characters(fBaseFontHeight.toCharArray(), 0, fBaseFontHeight.length());
      fIsContentOverwrited = true;
    }
  }
  
  @Override
  public void characters(final char[] pCh, final int pStart, final int pLength) throws SAXException {
    if (!fIsContentOverwrited) super.characters(pCh, pStart, pLength);
  }

}
