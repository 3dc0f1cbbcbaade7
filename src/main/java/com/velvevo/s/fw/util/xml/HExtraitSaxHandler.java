package com.velvevo.s.fw.util.xml;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import org.xml.sax.XMLReader;

/**
 * Nom ancien de {@link FragmentSaxHandlerBase} : handler SAX qui prend la main sur l'XMLReader pour un
 * élément (ou les enfants d'un élément) puis la rend au handler précédent à la fin de cet élément.
 */
public abstract class HExtraitSaxHandler extends FragmentSaxHandlerBase {

  /** Nom de l'élément traité par ce handler (information : la fin est détectée par la profondeur). */
  protected String fTagRoot = null;

  public void hSetTagRoot(String pTagRoot) {
    fTagRoot = pTagRoot;
  }

  public String hGetTagRoot() {
    return fTagRoot;
  }

  public XMLReader hGetXMLReader() {
    return getXMLReader();
  }

  /**
   * Prend la main sur pReader ; l'élément racine sera reçu par ce handler (l'appelant lui transmet son
   * startElement s'il l'a déjà lu).
   */
  public void hSetXmlReader(XMLReader pReader) {
    hSetXmlReader(pReader, true);
  }

  /**
   * Prend la main sur pReader, le handler courant du reader devenant le parent à qui la main est rendue.
   *
   * @param pRootIncluded vrai : l'élément racine est traité par ce handler (la main est rendue à sa fin) ;
   *          faux : seuls les enfants de l'élément en cours sont traités (la main est rendue à la fin de
   *          l'élément en cours).
   */
  public void hSetXmlReader(XMLReader pReader, boolean pRootIncluded) {
    if (pRootIncluded) {
      // Depth restarts at 0 for the new element, discarding any count left from an earlier use.
      fDepthTag = 0;
      fXMLReader = pReader;
      fSaxHandlerParent = pReader.getContentHandler();
      // A handler already installed on the reader is not kept as its own parent, so control is
      // never handed back to itself.
      if (fSaxHandlerParent == this) fSaxHandlerParent = null;
      declareHandler();
      // Set because the caller has already read the root start tag and passes it on itself, as the
      // one-argument form states.
      fRootAlreadyReadByParent = true;
    } else {
      initSaxHandlerForChildren(pReader);
    }
  }
}
