package com.velvevo.m.co.jelly;

import com.velvevo.s.co.source.IHSourceElem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.apache.commons.jelly.XMLOutput;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Analyse du XML et envoie les événements SAX sur la sortie du tag (ContentHandler)
 */
public class ZTagParseXml extends ZTag  {

  /**
   * Source du parsing XML - String, Reader, InputStream
   */
  protected Object fXml = null;
  /**
   * Source du parsing XML (fichier) - peut être: IHSourceElem, String, File
   */
  protected Object fSrc = null;

  /**
   * @see org.apache.commons.jelly.TagSupport#doTag(org.apache.commons.jelly.XMLOutput)
   */
  protected void xDoTag(XMLOutput pOutput) throws Exception {
    // Each call builds its own Xerces parser, and its SAX events go straight to the tag output,
    // which acts as the ContentHandler.
    XMLReader vReader = new SAXParser();
    vReader.setContentHandler(pOutput);
    InputSource vSource = null;
    if (fXml != null) {
      if (fXml instanceof String) vSource = new InputSource(new StringReader((String) fXml));
      else if (fXml instanceof InputStream) vSource = new InputSource((InputStream) fXml);
      else if (fXml instanceof Reader) vSource = new InputSource((Reader) fXml);
    }
    // fSrc is read after fXml, so when both are set the file source replaces the xml source.
    if (fSrc != null) {
      if (fSrc instanceof String) {
        vSource = new InputSource(new BufferedInputStream(new FileInputStream((String) fSrc)));
        // The path becomes the system id so that relative references inside the document resolve
        // against the file's location.
        vSource.setSystemId((String) fSrc);
      } else if (fSrc instanceof File) {
        vSource = new InputSource(new BufferedInputStream(new FileInputStream((File) fSrc)));
        vSource.setSystemId(((File) fSrc).getCanonicalPath());
      } else if (fSrc instanceof IHSourceElem) vSource = new InputSource(((IHSourceElem) fSrc).hGetInputStream());
    }
    // If neither attribute holds a handled type, nothing is parsed and no event is sent.
    if (vSource != null) {
      vReader.parse(vSource);
    }
  }

  /**
   * Source du parsing XML - String, Reader, InputStream
   */
  public Object getXml() {
    return this.fXml;
  }

  /**
   * Source du parsing XML (fichier) - peut être: IHSourceElem, String, File
   */
  public Object getSrc() {
    return this.fSrc;
  }

  public void setXml(Object pXml) {
    this.fXml = pXml;
  }

  public void setSrc(Object pSrc) {
    this.fSrc = pSrc;
  }
}
