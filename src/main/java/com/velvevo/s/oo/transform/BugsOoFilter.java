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
import java.nio.CharBuffer;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Correction de quelques bugs dans les fichiers OUF.
 * 
 */
public class BugsOoFilter extends XMLFilterImpl{
  /**
   * Searched within each chunk: a chunk counts as text if it contains any non-whitespace, so
   * whitespace-only chunks leave a paragraph empty.
   */
  public static final Pattern isText = Pattern.compile("\\S+");
  
  /**
   * Filtrage du content de type OUF afin de produire un nouveau content corrigé
   * 
   * @throws Exception
   */
  public static ISrcContent getFilteredContent(final ISrcContent pSrc) throws Exception {
    // Output goes to a temp file that is returned as the new content and is not deleted here.
    final File vTempFile = File.createTempFile("OoBugFilter", ".xml");
    final InputStream vSrc = pSrc.newInputStream(false);
    final OutputStream vOut = new FileOutputStream(vTempFile);
    XMLSerializer vSer;
    XMLReader vReader;
    try {
      vSer = new XMLSerializer(vOut, new OutputFormat());
      vSer.setNamespaces(true);
      vReader = HPoolXmlReader.hGet().hGetXmlReader(true, true);
      final XMLReader vFilter = new BugsOoFilter(vReader);
      vFilter.setContentHandler(vSer);
      vFilter.setDTDHandler(vSer);
      vFilter.parse(new InputSource(vSrc));
    } finally {
      // Both streams are closed even when parsing fails; close errors are ignored.
      if (vSrc != null) try {vSrc.close();} catch (final Exception e) {}
      if (vOut != null) try {vOut.close();} catch (final Exception e) {}
    }
    return FsMiniFactory.newNodeFromCanonicalFile(vTempFile.getCanonicalFile(), true);
  }

  /**
   * Same filter for an older source element (IHSourceElem): the result is a file source on the temp
   * file, not deleted here.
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
  
  /**
   * Retour des fichiers filtrés
   * 
   * args[0] = Chemin d'un fichier à filtrer
   */
  public static void main(final String[] args) {
    try{
      final ISrcContent vElem = BugsOoFilter.getFilteredContent(FsMiniFactory.newNodeFromPath(args[0], true));
      // Prints only the path of the filtered file.
      System.out.print(SrcFeatureAlternateUrl.getFilePath(vElem));
    }  catch (final Exception e) {
      System.err.println("Could not read file: " + args[0]);
      e.printStackTrace();
    }
  }

  protected static final char NBSP[] = {'\u00A0'};
  /**
   * Reset at each text:p start and only read at its end.
   */
  protected boolean fIsPEmpty = true;
  
  
  /**
   * Construct a filter without a parent.
   */
  public BugsOoFilter() {
    super();
  }

  /**
   * Construct a filter with a parent.
   */
  public BugsOoFilter(final XMLReader parent) {
    super(parent);
  }

  /** Filter an start element event. */
  @Override
  public void startElement(final String pUri, final String pLocalName, final String pName,
                           final Attributes pAtts) throws SAXException {
    super.startElement(pUri, pLocalName, pName, pAtts);
    // Identity comparison with the literals: this relies on the reader passing interned name
    // strings.
    if (pLocalName == "p" && pUri == "urn:oasis:names:tc:opendocument:xmlns:text:1.0") {
      fIsPEmpty = true;
    }
  }

  /** Filter an end element event. */
  @Override
  public void endElement(final String pUri, final String pLocalName, final String pName) throws SAXException {
    // An ODF text:p that ended without text gets a single no-break space, written before the end
    // tag so it lands inside the paragraph.
    if (pLocalName == "p" && pUri == "urn:oasis:names:tc:opendocument:xmlns:text:1.0" && fIsPEmpty) {
      // ** Paragraphe vide : injection d'un espace insécable
      super.characters(NBSP, 0, 1);
      fIsPEmpty = false;
    }
    super.endElement(pUri, pLocalName, pName);
  }

  /** Chunk of characters. */
  @Override
  public void characters(final char[] pCh, final int pStart, final int pLength) throws SAXException {
    super.characters(pCh, pStart, pLength);
    if (fIsPEmpty && pLength > 0 && isText.matcher(CharBuffer.wrap(pCh, pStart, pLength)).find()) {
      fIsPEmpty = false;
    }
  }


}
