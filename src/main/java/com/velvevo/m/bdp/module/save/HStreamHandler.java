/*
 * Lets several consumers read one resource stream. A full buffer gives each consumer a rewound
 * copy, the DOM is parsed lazily once and shared, and a final stream hands back the complete
 * content for writing. Consumers read through hGetCachedInputStream or getDom first, then
 * hGetLastInputStream. hCloseAndPurgeCache releases the buffer, the source and the DOM.
 * substituteStream replaces the source and allows a new parse.
 */
package com.velvevo.m.bdp.module.save;

import com.velvevo.m.bdp.module.identif.HTreatIdentif;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.SourceTreeHandler;
import com.velvevo.xsldom.xml.utils.WrappedRuntimeException;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.bytes.FullBufferedInputStream;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class HStreamHandler {

  protected InputStream fStream = null;
  protected FullBufferedInputStream fCachedStream = null;
  protected Document fDom = null;
  protected XPathContext fXPathCtx = null;
  protected boolean fLoadXmlFailed = false;

  public HStreamHandler(InputStream pStreamSrc) {
    fStream = pStreamSrc;
  }

  /**
   * The first call wraps the source and later calls rewind it. Every caller gets the same object,
   * so two readers must not be interleaved.
   */
  public InputStream hGetCachedInputStream() throws Exception {
    if (fCachedStream == null) {
      fCachedStream = new FullBufferedInputStream(fStream);
    } else {
      fCachedStream.rewind();
    }
    return fCachedStream;
  }

  /**
   * If nothing was cached, the raw source is returned. Otherwise the cache is rewound, and the sub
   * stream detached from it, when not null, is appended after it.
   */
  public InputStream hGetLastInputStream() throws Exception {
    InputStream vStream = fStream;
    if (fCachedStream != null) {
      InputStream vRest = fCachedStream.disconnectSubInputStream();
      fCachedStream.rewindForLastRead();
      if (vRest != null) {
        vStream = new SequenceInputStream(fCachedStream, vRest);
      } else {
        vStream = fCachedStream;
      }
    }
    return vStream;
  }

  /**
   * Errors on close are ignored. Every field is cleared, so no DOM or context outlives the stream.
   */
  public void hCloseAndPurgeCache() {
    if (fCachedStream != null) {
      fCachedStream.destroy();
      fCachedStream = null;
    }
    if (fStream != null) {
      try {
        fStream.close();
      } catch (Exception e) {
      }
      fStream = null;
    }
    if (fDom != null) {
      fDom = null;
    }
    fXPathCtx = null;
  }

  public Document getDom(String pUri) throws Exception {

    // Parses at most once. After a failure the flag blocks any retry until substituteStream clears
    // it.
    if (fDom == null && !fLoadXmlFailed) {
      // The pooled reader is freed in the finally block on every path.
      XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true, false);
      InputStream vInput = hGetCachedInputStream();

      try {
        InputSource vSaxSource = new InputSource();
        vSaxSource.setByteStream(vInput);
        SourceTreeHandler vContentHandler = new SourceTreeHandler();
        DocumentImpl vDoc = (DocumentImpl) vContentHandler.getRoot();
        vXmlReader.setContentHandler(vContentHandler);
        vXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", vContentHandler);
        vXmlReader.parse(vSaxSource);

        // fDom is set only after parsing completes, so a failed parse leaves it null.
        fDom = vDoc;
      } catch (WrappedRuntimeException e) {
        fLoadXmlFailed = true;
        if (vInput != null) {
          vInput.close();
        }
        // A wrapped IOException is not treated as bad XML. The cache is purged and the exception
        // is rethrown with a message.
        if (e.getException() instanceof IOException) {
          hCloseAndPurgeCache();
          throw (Exception) LogMgr.addMessage(e, "Echec à la récupération du stream complet de " + pUri);
        }
        // A parse error is logged only when tracing is enabled, and the caller gets null.
        if (HTreatIdentif.sTrace.isEnabled()) {
          LogMgr.addMessage(e, LogMgr.getMessage(e.getException()));
          LogMgr.publishException(e, "Echec au parsing XML du fichier " + pUri);
        } else {
          LogMgr.removeException(e);
        }
        fDom = null;
      } catch (Exception e) {
        fLoadXmlFailed = true;
        if (vInput != null) {
          vInput.close();
        }
        if (HTreatIdentif.sTrace.isEnabled()) {
          LogMgr.publishException(e, "Echec au parsing XML du fichier " + pUri);
        }
        fDom = null;
      } finally {
        PoolXmlReader.singleton().freeXmlReader(vXmlReader);
      }
    }
    return fDom;
  }

  public XPathContext getXPathContext() {
    if (fXPathCtx == null) {
      fXPathCtx = new XPathContext();
    }
    return fXPathCtx;
  }

  public boolean isLoadXmlFailed() {
    return fLoadXmlFailed;
  }

  public void substituteStream(InputStream pStream) {
    hCloseAndPurgeCache();
    // Clearing the failure flag lets the next getDom parse the new stream.
    fLoadXmlFailed = false;
    fStream = pStream;
  }

}
