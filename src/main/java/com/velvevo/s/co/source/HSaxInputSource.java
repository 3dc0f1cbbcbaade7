/*
 * Builds a SAX input source that opens its IHSource only when the parser first asks for a byte or
 * character stream. Whichever getter is called first opens its kind of stream, and after that the
 * other getter finds a stream already set and does not open a second one.
 */
package com.velvevo.s.co.source;

import com.velvevo.s.fw.log.HLogMgr;

import java.io.InputStream;
import java.io.Reader;

import org.xml.sax.InputSource;

public class HSaxInputSource extends InputSource {

  /**
   * Set only by the (IHSource, String) constructor. Under any other constructor the lazy open
   * throws inside the try, the exception is published, and the getter returns null.
   */
  IHSource fSource = null;

  public HSaxInputSource() {
    super();
  }

  public HSaxInputSource(IHSource pSource, String pUri) {
    super(pUri);
    fSource = pSource;
  }

  public HSaxInputSource(InputStream byteStream) {
    super(byteStream);
  }

  public HSaxInputSource(Reader characterStream) {
    super(characterStream);
  }

  public HSaxInputSource(String systemId) {
    super(systemId);
  }

  @Override
  public InputStream getByteStream() {
    InputStream vResult = super.getByteStream();
    // The stream is opened only when neither kind is set yet. A source that already has a
    // character stream returns null here and never opens a byte stream.
    if ((vResult == null) && (super.getCharacterStream() == null)) {
      try {
        // An open failure is published, not thrown, so the parser receives null and reports that
        // no input is available.
        setByteStream(fSource.hGetInputStream());
      } catch (Exception e) {
        HLogMgr.hPublishException(e);
      }
      vResult = super.getByteStream();
    }
    return vResult;
  }

  @Override
  public Reader getCharacterStream() {
    Reader vResult = super.getCharacterStream();
    if ((vResult == null) && (super.getByteStream() == null)) {
      try {
        setCharacterStream(fSource.hGetReader());
      } catch (Exception e) {
        HLogMgr.hPublishException(e);
      }
      vResult = super.getCharacterStream();
    }
    return vResult;
  }
}
