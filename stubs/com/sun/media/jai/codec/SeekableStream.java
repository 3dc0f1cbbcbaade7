/*
 * Stand-in for com.sun.media.jai.codec.SeekableStream of Java Advanced Imaging (not served by Maven Central).
 * Only the members the project calls: wrapInputStream(InputStream, boolean) and seek(long), over an
 * InputStream kept in memory as it is read, so that it can be read again from any position already read.
 */
package com.sun.media.jai.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableStream extends InputStream {

  /** Position where the next read happens. */
  public abstract void seek(long pPos) throws IOException;

  /**
   * @param pCanSeekBackwards ignored: the wrapping stream always keeps what it read.
   */
  public static SeekableStream wrapInputStream(InputStream pStream, boolean pCanSeekBackwards) {
    // JAI returns a forward-only stream when pCanSeekBackwards is false; this stub always caches
    // in memory.
    return new MemoryCacheSeekableStream(pStream);
  }

  static class MemoryCacheSeekableStream extends SeekableStream {
    private InputStream fSource;
    private final ByteArrayOutputStream fCache = new ByteArrayOutputStream();
    private byte[] fBytes = new byte[0];
    private long fPos = 0;
    private long fMark = 0;
    private boolean fEof = false;

    MemoryCacheSeekableStream(InputStream pSource) {
      fSource = pSource;
    }

    /** Reads the source until pPos bytes are cached (or its end). */
    private void fill(long pPos) throws IOException {
      if (fEof || fCache.size() >= pPos) return;
      byte[] vBuf = new byte[8192];
      while (fCache.size() < pPos) {
        int vRead = fSource.read(vBuf);
        if (vRead < 0) {
          fEof = true;
          break;
        }
        fCache.write(vBuf, 0, vRead);
      }
      fBytes = fCache.toByteArray();
    }

    @Override
    public void seek(long pPos) throws IOException {
      if (pPos < 0) throw new IOException("Negative seek position");
      fPos = pPos;
    }

    @Override
    public int read() throws IOException {
      fill(fPos + 1);
      if (fPos >= fBytes.length) return -1;
      return fBytes[(int) fPos++] & 0xff;
    }

    @Override
    public int read(byte[] pBuf, int pOff, int pLen) throws IOException {
      if (pLen == 0) return 0;
      fill(fPos + pLen);
      int vAvail = (int) (fBytes.length - fPos);
      if (vAvail <= 0) return -1;
      int vLen = Math.min(pLen, vAvail);
      System.arraycopy(fBytes, (int) fPos, pBuf, pOff, vLen);
      fPos += vLen;
      return vLen;
    }

    @Override
    public boolean markSupported() {
      return true;
    }

    @Override
    public synchronized void mark(int pReadLimit) {
      fMark = fPos;
    }

    @Override
    public synchronized void reset() {
      fPos = fMark;
    }

    @Override
    public void close() throws IOException {
      if (fSource != null) fSource.close();
    }
  }
}
