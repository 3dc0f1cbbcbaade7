package com.velvevo.s.fw.utils.stream;

import com.velvevo.s.fw.utils.HPoolBuffer;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class HStream {

  /**
   * @param pReader
   * @return La string lu dans le Reader
   * @throws Exception
   */
  public static final String hGetString(Reader pReader) throws Exception {
    // The StringBuffer comes from the pool and is returned to it in finally, so the result is
    // copied out with substring first.
    StringBuffer vBuf = HPoolBuffer.get().hGetStringBuffer();
    char[] vChars = HPoolBuffer.get().hGetChars4096();
    try {
      int vNbRead = 0;
      while (vNbRead >= 0) {
        vNbRead = pReader.read(vChars);
        if (vNbRead > 0) {
          vBuf.append(vChars, 0, vNbRead);
        }
      }
      return vBuf.substring(0);
    } finally {
      // The reader is closed even when reading fails.
      pReader.close();
      HPoolBuffer.get().hFreeChars(vChars);
      HPoolBuffer.get().hFreeStringBuffer(vBuf);
    }
  }

  /**
   * @param pReader
   * @return La string lu dans le Reader
   * @throws Exception
   */
  public static final String hGetString(Reader pReader, int pNbChars) throws Exception {
    // pNbChars only sizes the buffer and does not limit how much is read.
    StringBuffer vBuf = new StringBuffer(pNbChars);
    char[] vChars = HPoolBuffer.get().hGetChars4096();
    try {
      int vNbRead = 0;
      while (vNbRead >= 0) {
        vNbRead = pReader.read(vChars);
        if (vNbRead > 0) {
          vBuf.append(vChars, 0, vNbRead);
        }
      }
      return vBuf.toString();
    } finally {
      pReader.close();
      HPoolBuffer.get().hFreeChars(vChars);
    }
  }

  /**
   * Copie le flux d'entrée dans le flux de sortie en fermant le flux d'entrée.
   *
   * @param pInputStream Le flux d'entrée.
   * @param pOutputStream Le flux de sortie.
   * @throws Exception En cas de problème le flux d'entrée est fermé.
   */
  public static final void hWrite(InputStream pInputStream, OutputStream pOutputStream) throws Exception {
    // Copies until end of stream. The input is always closed and the buffer always returned to the
    // pool. The output is left open.
    byte[] vBuf = HPoolBuffer.get().hGetBytes4096();
    try {
      int vOffset = 0;
      while (vOffset >= 0) {
        vOffset = pInputStream.read(vBuf);
        if (vOffset > 0) {
          pOutputStream.write(vBuf, 0, vOffset);
        }
      }
    } finally {
      pInputStream.close();
      HPoolBuffer.get().hFreeBytes(vBuf);
    }
  }

  /**
   * Copie le reader dans le writer en fermant le reader.
   * 
   * @param pReader Le flux d'entrée.
   * @param pWriter Le flux de sortie.
   * @throws Exception En cas de problème le flux d'entrée est fermé.
   */
  public static final void hWrite(Reader pReader, Writer pWriter) throws Exception {
    // Same as the byte version. The writer is neither flushed nor closed.
    char[] vBuf = HPoolBuffer.get().hGetChars4096();
    try {
      int vOffset = 0;
      while (vOffset >= 0) {
        vOffset = pReader.read(vBuf);
        if (vOffset > 0) {
          pWriter.write(vBuf, 0, vOffset);
        }
      }
    } finally {
      pReader.close();
      HPoolBuffer.get().hFreeChars(vBuf);
    }
  }

}
