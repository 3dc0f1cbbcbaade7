/*
 * Derives readers, writers, stream wrappers and object serialization from a few primitives each
 * subclass supplies: the input stream, the output streams and the last-modified time with
 * children. A null stream from a primitive gives null from each wrapper, except hWriteObject,
 * which throws. Rights default to all eight low bits, and hIsAllowed checks requests against them.
 */
package com.velvevo.s.co.source;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HVirtualStream;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

public abstract class HSourceElem implements IHSourceElem, Cloneable {
  /*
   * (non-Javadoc)
   * @see com.velvevo.s.co.source.IHSourceElem#hGetLastModif()
   */
  @Override
  public long hGetLastModif() throws Exception {
    // Treats the element's time as the newest time among itself and its children unless a subclass
    // overrides this.
    return hGetLastModifWithChilds();
  }

  /*
   * (non-Javadoc)
   * @see com.velvevo.s.co.source.IHSourceElem#hGetReader()
   */
  @Override
  public Reader hGetReader() throws Exception {
    // With no encoding given, bytes are decoded with the platform default charset.
    final InputStream vInput = hGetInputStream();
    return (vInput != null) ? new InputStreamReader(vInput) : null;
  }

  /*
   * (non-Javadoc)
   * @see com.velvevo.s.co.source.IHSourceElem#hGetReader(java.lang.String)
   */
  @Override
  public Reader hGetReader(final String pEncoding) throws Exception {
    // An unknown encoding name raises UnsupportedEncodingException.
    final InputStream vInput = hGetInputStream();
    return (vInput != null) ? new InputStreamReader(vInput, pEncoding) : null;
  }

  /*
   * (non-Javadoc)
   * @see com.velvevo.s.co.source.IHSourceElem#hGetStream()
   */
  @Override
  public IHStream hGetStream() throws Exception {
    // Wraps the raw input in an IHStream; null when there is no input.
    final InputStream vInput = hGetInputStream();
    return (vInput != null) ? new HVirtualStream(vInput) : null;
  }

  /*
   * (non-Javadoc)
   * @see com.velvevo.s.co.source.IHSourceElem#hGetWriter()
   */
  @Override
  public Writer hGetWriter() throws Exception {
    // Writes with the platform default charset and replaces the content, as hGetOutputStream does.
    final OutputStream vStream = hGetOutputStream();
    return (vStream != null) ? new OutputStreamWriter(vStream) : null;
  }

  /*
   * (non-Javadoc)
   * @see com.velvevo.s.co.source.IHSourceElem#hGetWriter(java.lang.String)
   */
  @Override
  public Writer hGetWriter(final String pEncoding) throws Exception {
    final OutputStream vStream = hGetOutputStream();
    return (vStream != null) ? new OutputStreamWriter(vStream, pEncoding) : null;
  }

  /*
   * (non-Javadoc)
   * @see com.velvevo.s.co.source.IHSourceElem#hGetWriterAppend()
   */
  @Override
  public Writer hGetWriterAppend() throws Exception {
    // Same as hGetWriter, but writes through the append stream, so the new text follows the
    // existing content.
    final OutputStream vStream = hGetOutputStreamAppend();
    return (vStream != null) ? new OutputStreamWriter(vStream) : null;
  }

  /*
   * (non-Javadoc)
   * @see com.velvevo.s.co.source.IHSourceElem#hGetWriterAppend(java.lang.String)
   */
  @Override
  public Writer hGetWriterAppend(final String pEncoding) throws Exception {
    final OutputStream vStream = hGetOutputStreamAppend();
    return (vStream != null) ? new OutputStreamWriter(vStream, pEncoding) : null;
  }

  /*
   * (non-Javadoc)
   * @see com.velvevo.s.co.source.IHSourceElem#hReadObject()
   */
  @Override
  public Object hReadObject() throws Exception {
    // Reads exactly one serialized object. Closing the ObjectInputStream in finally also closes
    // the underlying input. No input gives null, not an exception.
    final InputStream vInput = hGetInputStream();
    if (vInput != null) {
      ObjectInputStream vStream = null;
      try {
        vStream = new ObjectInputStream(vInput);
        return vStream.readObject();
      } catch (final Exception e) {
        throw (Exception) HLogMgr.hAddMessage(e, "Echec lors de la r\u00e9cup\u00e9ration de l\'objet s\u00e9rialis\u00e9.");
      } finally {
        if (vStream != null) {
          vStream.close();
        }
      }
    }
    return null;
  }

  /*
   * (non-Javadoc)
   * @see com.velvevo.s.co.source.IHSourceElem#hWriteObject(java.lang.Object)
   */
  @Override
  public void hWriteObject(final Object pObject) throws Exception {
    // Unlike the reader methods, a missing output stream is an error. Closing in finally flushes
    // the serialized bytes.
    final OutputStream vOutput = hGetOutputStream();
    if (vOutput == null)
      throw HLogMgr.hNewException("Impossible d\'obtenir un acc\u00e8s en \u00e9criture.");
    ObjectOutputStream vStream = null;
    try {
      vStream = new ObjectOutputStream(vOutput);
      vStream.writeObject(pObject);
    } catch (final Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec \u00e0 la s\u00e9rialisation de l\'objet [" + pObject + "].");
    } finally {
      if (vStream != null) {
        vStream.close();
      }
    }
  }

  @Override
  public final boolean hIsAllowed(final int pRights) throws Exception {
    // Every requested bit must be granted. With rights 128, a request of 129 leaves 129 & ~128 = 1
    // and returns false, while 128 or 0 returns true.
    if ((pRights & ~hGetRights()) != 0)
      return false;
    return true;
  }

  // All rights granted
  @Override
  public int hGetRights() throws Exception {
    // 255 sets all eight low bits, so any request that fits in one byte passes hIsAllowed.
    return 255;
  }

  @Override
  public String hGetContentType() throws Exception {
    // null means no content type is known.
    return null;
  }
}
