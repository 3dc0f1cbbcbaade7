/*
 * SAX input source on a URL, with the URL text as system id; the stream opens on the parser's
 * first byte request.
 */
package com.velvevo.s.fw.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;

import org.xml.sax.InputSource;

/**
 * InputSource d'une URL : son flux n'est ouvert qu'à la première demande du parseur.
 */
public class HInputSource extends InputSource {

  protected URL fUrl = null;

  public HInputSource(URL pUrl) {
    super(pUrl.toExternalForm());
    fUrl = pUrl;
  }

  @Override
  public InputStream getByteStream() {
    InputStream vResult = super.getByteStream();
    // Opens only when neither stream was set, and stores the result so later calls reuse it.
    if (vResult == null && super.getCharacterStream() == null) {
      try {
        vResult = fUrl.openStream();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      setByteStream(vResult);
    }
    return vResult;
  }
}
