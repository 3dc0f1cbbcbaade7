package com.velvevo.s.fw.util.xml;

import eu.velvevo.xml.parser.PoolXmlReader;

import org.xml.sax.XMLReader;

/**
 * Nom ancien de la réserve de parseurs SAX {@link PoolXmlReader} : un parseur obtenu par hGetXmlReader()
 * est rendu par hFreeXmlReader().
 */
public class HPoolXmlReader {

  protected static final String FEATURE_VALIDATION = "http://xml.org/sax/features/validation";

  protected static final HPoolXmlReader sSingleton = new HPoolXmlReader();

  public static HPoolXmlReader hGet() {
    return sSingleton;
  }

  /**
   * @param pNamespaces feature SAX "namespaces"
   * @param pNamespacePrefixes feature SAX "namespace-prefixes"
   */
  public XMLReader hGetXmlReader(boolean pNamespaces, boolean pNamespacePrefixes) {
    return PoolXmlReader.singleton().popXmlReader(pNamespaces, pNamespacePrefixes);
  }

  /**
   * @param pValidation feature SAX "validation" (remise à faux quand le parseur est rendu)
   */
  public XMLReader hGetXmlReader(boolean pNamespaces, boolean pNamespacePrefixes, boolean pValidation) throws Exception {
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(pNamespaces, pNamespacePrefixes);
    // Validation is only switched on when asked for. hFreeXmlReader turns it off again.
    if (pValidation) vReader.setFeature(FEATURE_VALIDATION, true);
    return vReader;
  }

  public void hFreeXmlReader(XMLReader pReader) {
    // A null reader is ignored.
    if (pReader == null) return;
    try {
      // Validation is switched off before the reader goes back, so the next caller does not
      // inherit it.
      if (pReader.getFeature(FEATURE_VALIDATION)) pReader.setFeature(FEATURE_VALIDATION, false);
    } catch (Exception e) {
      // Parseur sans cette feature : rien à remettre.
    }
    PoolXmlReader.singleton().freeXmlReader(pReader);
  }
}
