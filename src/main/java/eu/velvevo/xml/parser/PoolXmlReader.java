package eu.velvevo.xml.parser;

import java.io.IOException;
import java.util.ArrayList;

import eu.velvevo.commons.util.lang.ScException;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Réserve de parseurs SAX (Xerces) réutilisables, selon leur configuration d'espaces de noms.
 * Les noms d'éléments et d'attributs rendus par ces parseurs sont "internés" (comparables par ==).
 * <p>
 * Un parseur obtenu par popXmlReader() doit être rendu par freeXmlReader() et ne plus être utilisé
 * ensuite. Un parseur obtenu par popXmlReaderAutoPooling() se rend lui-même à la réserve à la fin de
 * son unique parse().
 * </p>
 */
public class PoolXmlReader {

  protected static final String FEATURE_NAMESPACES = "http://xml.org/sax/features/namespaces";
  protected static final String FEATURE_NAMESPACE_PREFIXES = "http://xml.org/sax/features/namespace-prefixes";
  protected static final String PROPERTY_LEXICAL_HANDLER = "http://xml.org/sax/properties/lexical-handler";
  protected static final String PROPERTY_DECL_HANDLER = "http://xml.org/sax/properties/declaration-handler";

  /** Nombre maximum de parseurs gardés par configuration. */
  protected static final int sMaxPooled = 32;

  protected static final PoolXmlReader sSingleton = new PoolXmlReader();

  /** Réserves indexées par configuration : bit 0 = namespaces, bit 1 = namespace-prefixes. */
  @SuppressWarnings("unchecked")
  protected final ArrayList<XMLReader>[] fPools = new ArrayList[] { new ArrayList<XMLReader>(), new ArrayList<XMLReader>(), new ArrayList<XMLReader>(),
      new ArrayList<XMLReader>() };

  /** Configuration de chaque parseur sorti de la réserve. */
  protected final java.util.Map<XMLReader, Integer> fConfigs = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<XMLReader, Integer>());

  public static PoolXmlReader singleton() {
    return sSingleton;
  }

  /**
   * @param pNamespaces feature SAX "namespaces".
   * @param pNamespacePrefixes feature SAX "namespace-prefixes" (attributs xmlns rendus).
   * @return un parseur à rendre par freeXmlReader().
   */
  public XMLReader popXmlReader(boolean pNamespaces, boolean pNamespacePrefixes) {
    // Configuration index: bit 0 is namespaces, bit 1 is namespace-prefixes. For example,
    // namespaces only gives 1 and both give 3, which picks one of the four pools.
    int vConfig = (pNamespaces ? 1 : 0) | (pNamespacePrefixes ? 2 : 0);
    XMLReader vReader = null;
    ArrayList<XMLReader> vPool = fPools[vConfig];
    // Only the removal from the pool is locked, so a new parser is built outside the lock. The
    // last reader added is the first taken back.
    synchronized (vPool) {
      int vSize = vPool.size();
      if (vSize > 0) vReader = vPool.remove(vSize - 1);
    }
    if (vReader == null) {
      // Features are set only on a new parser. A pooled reader already has them, because
      // freeXmlReader() returns it to the pool of the configuration recorded at pop time.
      vReader = new org.apache.xerces.parsers.SAXParser();
      try {
        vReader.setFeature(FEATURE_NAMESPACES, pNamespaces);
        vReader.setFeature(FEATURE_NAMESPACE_PREFIXES, pNamespacePrefixes);
      } catch (SAXException e) {
        throw new ScException(e);
      }
    }
    // This records the pool to return the reader to. The map is synchronized because pop and free
    // may run on different threads, and weak so that a reader never freed does not stay reachable
    // here.
    fConfigs.put(vReader, vConfig);
    return vReader;
  }

  /**
   * @return un parseur qui se rend lui-même à la réserve à la fin de son parse() (un seul parse()).
   */
  public XMLReader popXmlReaderAutoPooling(boolean pNamespaces, boolean pNamespacePrefixes) {
    return new AutoPoolingXmlReader(popXmlReader(pNamespaces, pNamespacePrefixes));
  }

  /**
   * Rend un parseur à la réserve (ses handlers sont retirés). Un parseur inconnu ou null est ignoré.
   */
  public void freeXmlReader(XMLReader pReader) {
    if (pReader == null) return;
    if (pReader instanceof AutoPoolingXmlReader) {
      ((AutoPoolingXmlReader) pReader).free();
      return;
    }
    // The entry is removed before anything else, so a second free of the same reader finds no
    // configuration and does not pool it twice.
    Integer vConfig = fConfigs.remove(pReader);
    if (vConfig == null) return;
    try {
      pReader.setContentHandler(null);
      pReader.setDTDHandler(null);
      pReader.setEntityResolver(null);
      pReader.setErrorHandler(null);
      // Lexical and declaration handlers are cleared too, so a pooled reader keeps no handler from
      // its last user.
      pReader.setProperty(PROPERTY_LEXICAL_HANDLER, null);
      pReader.setProperty(PROPERTY_DECL_HANDLER, null);
    } catch (Exception e) {
      // Parseur dont l'état ne peut pas être remis à zéro : il n'est pas réutilisé.
      return;
    }
    ArrayList<XMLReader> vPool = fPools[vConfig.intValue()];
    synchronized (vPool) {
      // Past 32 readers for one configuration, the returned reader is not kept.
      if (vPool.size() < sMaxPooled) vPool.add(pReader);
    }
  }

  /**
   * Parseur délégué qui rend son parseur à la réserve à la fin de parse().
   */
  protected class AutoPoolingXmlReader implements XMLReader {
    /**
     * This is null once freed, and every later call through xReader() then throws
     * IllegalStateException.
     */
    protected XMLReader fReader;

    protected AutoPoolingXmlReader(XMLReader pReader) {
      fReader = pReader;
    }

    protected XMLReader xReader() {
      if (fReader == null) throw new IllegalStateException("XMLReader already freed in its pool.");
      return fReader;
    }

    protected void free() {
      XMLReader vReader = fReader;
      // The field is cleared before the reader goes back to the pool, so a repeated free() does
      // nothing and this wrapper can no longer reach a reader another caller may hold.
      fReader = null;
      if (vReader != null) freeXmlReader(vReader);
    }

    @Override
    public void parse(InputSource pInput) throws IOException, SAXException {
      try {
        xReader().parse(pInput);
      } finally {
        // The reader returns to the pool even when parse() throws. After that, a second parse() on
        // this wrapper throws IllegalStateException.
        free();
      }
    }

    @Override
    public void parse(String pSystemId) throws IOException, SAXException {
      try {
        xReader().parse(pSystemId);
      } finally {
        free();
      }
    }

    @Override
    public boolean getFeature(String pName) throws SAXNotRecognizedException, SAXNotSupportedException {
      return xReader().getFeature(pName);
    }

    @Override
    public void setFeature(String pName, boolean pValue) throws SAXNotRecognizedException, SAXNotSupportedException {
      xReader().setFeature(pName, pValue);
    }

    @Override
    public Object getProperty(String pName) throws SAXNotRecognizedException, SAXNotSupportedException {
      return xReader().getProperty(pName);
    }

    @Override
    public void setProperty(String pName, Object pValue) throws SAXNotRecognizedException, SAXNotSupportedException {
      xReader().setProperty(pName, pValue);
    }

    @Override
    public void setEntityResolver(EntityResolver pResolver) {
      xReader().setEntityResolver(pResolver);
    }

    @Override
    public EntityResolver getEntityResolver() {
      return xReader().getEntityResolver();
    }

    @Override
    public void setDTDHandler(DTDHandler pHandler) {
      xReader().setDTDHandler(pHandler);
    }

    @Override
    public DTDHandler getDTDHandler() {
      return xReader().getDTDHandler();
    }

    @Override
    public void setContentHandler(ContentHandler pHandler) {
      xReader().setContentHandler(pHandler);
    }

    @Override
    public ContentHandler getContentHandler() {
      return xReader().getContentHandler();
    }

    @Override
    public void setErrorHandler(ErrorHandler pHandler) {
      xReader().setErrorHandler(pHandler);
    }

    @Override
    public ErrorHandler getErrorHandler() {
      return xReader().getErrorHandler();
    }
  }
}
