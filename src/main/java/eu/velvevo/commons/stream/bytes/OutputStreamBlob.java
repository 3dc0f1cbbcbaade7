/*
 * Collects written bytes in a growing list of 4096-byte chunks, each taken from PoolBuffers, and
 * rereads them through any number of independent XBufferInputStream readers, through writeIn or
 * through toString. Writers and readers share fBuf, fCountBuf and fCount, so a reader sees every
 * byte written before each of its reads. Every change bumps fVersion, which getTimestamp exposes.
 * closeStream and truncate give the chunks back to the pool and empty the content.
 */
package eu.velvevo.commons.stream.bytes;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Un bloc binaire en mémoire, écrit comme un OutputStream et stocké dans une suite de buffers de
 * 4096 octets pris dans {@link PoolBuffers} (pendant de eu.velvevo.commons.stream.chars.WriterClob).
 * Le contenu peut être relu autant de fois que nécessaire jusqu'à closeStream(), qui rend les
 * buffers à la réserve.
 */
public class OutputStreamBlob extends OutputStream implements IBlobWritable {
  /**
   * Size of every chunk; it must match what PoolBuffers.popBytes4096 returns, because offsets are
   * computed with this value.
   */
  static final protected int sLengthBuf = 4096;

  /**
   * Holds chunk references only; the array doubles in xNextBuf when all 12 slots are used.
   */
  protected byte[][] fBuf = new byte[12][];
  /**
   * Starts at -1 until the first chunk is taken. fCount is the fill of the last chunk; every
   * earlier chunk is full.
   */
  protected int fCountBuf = -1;
  /**
   * Fill of chunk fCountBuf, from 0 to sLengthBuf; a full last chunk keeps 4096 here until the
   * next write opens a new one.
   */
  protected int fCount = 0;

  /** Le type mime du contenu. */
  protected String fContentType = null;

  /** Incrémenté à chaque modification du contenu (cf. getTimestamp()). */
  protected long fVersion = 0;

  /**
   * Lecture des buffers : chaque lecteur garde sa propre position.
   */
  public class XBufferInputStream extends InputStream {
    protected int fPosBuf = 0;
    protected int fPos = 0;
    /**
     * Position saved by mark(); reset() returns here, and the read limit is ignored because every
     * byte stays in memory.
     */
    protected int fMarkBuf = 0;
    protected int fMark = 0;
    protected boolean fCloseBufferStream;

    public XBufferInputStream(boolean pCloseBufferStream) {
      fCloseBufferStream = pCloseBufferStream;
    }

    @Override
    public int read() throws IOException {
      while (fPosBuf <= fCountBuf) {
        // Only the last chunk is partly filled, so its end is fCount; earlier chunks end at
        // sLengthBuf.
        int vEnd = (fPosBuf < fCountBuf) ? sLengthBuf : fCount;
        if (fPos < vEnd) return fBuf[fPosBuf][fPos++] & 0xFF;
        if (fPosBuf == fCountBuf) break;
        fPosBuf++;
        fPos = 0;
      }
      return -1;
    }

    @Override
    public int read(byte[] pBytes, int pOff, int pLen) throws IOException {
      // Returns 0 rather than -1 for an empty request, as InputStream requires, even at end of
      // data.
      if (pLen == 0) return 0;
      int vRead = 0;
      while (vRead < pLen && fPosBuf <= fCountBuf) {
        int vEnd = (fPosBuf < fCountBuf) ? sLengthBuf : fCount;
        int vAvail = vEnd - fPos;
        if (vAvail > 0) {
          int vLen = Math.min(vAvail, pLen - vRead);
          System.arraycopy(fBuf[fPosBuf], fPos, pBytes, pOff + vRead, vLen);
          fPos += vLen;
          vRead += vLen;
        } else if (fPosBuf < fCountBuf) {
          fPosBuf++;
          fPos = 0;
        } else {
          break;
        }
      }
      // Returns -1 only when nothing could be copied, so a partial read at the end still returns
      // its count.
      return vRead == 0 ? -1 : vRead;
    }

    @Override
    public int available() throws IOException {
      // Absolute position is chunk index × 4096 + offset; with 5000 bytes and the reader at chunk
      // 1, offset 10, this gives 5000 − 4106 = 894.
      long vAvail = getLength() - ((long) fPosBuf * sLengthBuf + fPos);
      return (int) Math.max(0, Math.min(Integer.MAX_VALUE, vAvail));
    }

    @Override
    public long skip(long pN) throws IOException {
      long vSkipped = Math.max(0, Math.min(pN, available()));
      long vPos = (long) fPosBuf * sLengthBuf + fPos + vSkipped;
      // Turns the absolute position back into chunk and offset: 4200 becomes chunk 1, offset 104.
      fPosBuf = (int) (vPos / sLengthBuf);
      fPos = (int) (vPos % sLengthBuf);
      return vSkipped;
    }

    @Override
    public boolean markSupported() {
      return true;
    }

    @Override
    public synchronized void mark(int pReadlimit) {
      fMarkBuf = fPosBuf;
      fMark = fPos;
    }

    @Override
    public synchronized void reset() throws IOException {
      fPosBuf = fMarkBuf;
      fPos = fMark;
    }

    @Override
    public void close() throws IOException {
      // Lets a reader empty the blob and free its chunks when it is closed, if it was created with
      // that option.
      if (fCloseBufferStream) closeStream();
    }
  }

  public OutputStreamBlob() {
  }

  //
  // OutputStream
  //

  @Override
  public void write(int pByte) throws IOException {
    // The first write (fCountBuf −1) or a full last chunk opens a new chunk before the byte is
    // stored.
    if (fCountBuf < 0 || fCount == sLengthBuf) xNextBuf();
    fBuf[fCountBuf][fCount++] = (byte) pByte;
    fVersion++;
  }

  @Override
  public void write(byte[] pBytes, int pOff, int pLen) throws IOException {
    while (pLen > 0) {
      if (fCountBuf < 0 || fCount == sLengthBuf) xNextBuf();
      // Copies as much as fits in the current chunk: writing 5000 bytes into an empty blob copies
      // 4096 and then 904.
      int vLen = Math.min(pLen, sLengthBuf - fCount);
      System.arraycopy(pBytes, pOff, fBuf[fCountBuf], fCount, vLen);
      fCount += vLen;
      pOff += vLen;
      pLen -= vLen;
    }
    // Counted once per call, not once per chunk.
    fVersion++;
  }

  /** Sans effet : le contenu reste lisible après close(). */
  @Override
  public void close() throws IOException {
  }

  //
  // IBlob
  //

  @Override
  public long getLength() {
    // No chunk taken yet means no content, whatever fCount holds.
    if (fCountBuf < 0) return 0;
    return (long) fCountBuf * sLengthBuf + fCount;
  }

  @Override
  public String getContentType() {
    return fContentType;
  }

  @Override
  public void setContentType(String pContentType) {
    fContentType = pContentType;
  }

  @Override
  public InputStream getInputStream(boolean pCloseWhenInputStreamIsClosed) throws Exception {
    return new XBufferInputStream(pCloseWhenInputStreamIsClosed);
  }

  @Override
  public void writeIn(OutputStream pStream) throws Exception {
    // Every chunk before the last is full, so it is written whole; the last one is written up to
    // fCount.
    for (int i = 0; i < fCountBuf; i++) {
      pStream.write(fBuf[i], 0, sLengthBuf);
    }
    if (fCountBuf >= 0) pStream.write(fBuf[fCountBuf], 0, fCount);
  }

  @Override
  public IBlob transformAsBlob() throws Exception {
    return this;
  }

  /** Rend les buffers à la réserve : le contenu est vidé. */
  @Override
  public void closeStream() {
    truncate();
  }

  @Override
  public void truncate() {
    // Gives each used chunk back to the pool and drops the reference so it cannot be reached from
    // this blob afterwards.
    for (int i = 0; i <= fCountBuf; i++) {
      PoolBuffers.freeBytes(fBuf[i]);
      fBuf[i] = null;
    }
    fCountBuf = -1;
    fCount = 0;
    fVersion++;
  }

  @Override
  public String getTimestamp() {
    return Long.toString(fVersion);
  }

  @Override
  public void writeFrom(InputStream pInput, boolean pConcat, boolean pCloseInputAtEnd) throws IOException {
    // Without concatenation the current content is discarded first.
    if (!pConcat) truncate();
    try {
      byte[] vBuf = PoolBuffers.popBytes4096();
      try {
        int vRead;
        while ((vRead = pInput.read(vBuf)) >= 0) {
          write(vBuf, 0, vRead);
        }
      } finally {
        PoolBuffers.freeBytes(vBuf);
      }
    } finally {
      if (pCloseInputAtEnd) pInput.close();
    }
  }

  @Override
  public void writeFrom(IBlob pBlob, boolean pConcat) {
    // Replacing a blob with itself leaves it unchanged, because truncating first would erase the
    // source.
    if (pBlob == this) {
      if (pConcat) throw new IllegalArgumentException("A blob can not be concatenated to itself.");
      return;
    }
    try {
      writeFrom(pBlob.getInputStream(false), pConcat, true);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
    fContentType = pBlob.getContentType();
  }

  @Override
  public OutputStream asOutputStream(boolean pConcat, boolean pEnsureBuffered) {
    // Ce flux est déjà en mémoire : il n'a pas besoin d'être bufferisé.
    if (!pConcat) truncate();
    return this;
  }

  /**
   * @return le contenu décodé selon l'encodage.
   */
  public String toString(String pEncoding) throws UnsupportedEncodingException {
    // The length is cast to int, so this form is for contents that fit in one array.
    byte[] vBytes = new byte[(int) getLength()];
    int vPos = 0;
    for (int i = 0; i < fCountBuf; i++) {
      System.arraycopy(fBuf[i], 0, vBytes, vPos, sLengthBuf);
      vPos += sLengthBuf;
    }
    if (fCountBuf >= 0) System.arraycopy(fBuf[fCountBuf], 0, vBytes, vPos, fCount);
    return new String(vBytes, pEncoding);
  }

  protected void xNextBuf() {
    fCountBuf++;
    // The 13th chunk grows the array from 12 to 24 slots; existing references are copied over.
    if (fCountBuf == fBuf.length) {
      byte[][] vNewBuf = new byte[fBuf.length * 2][];
      System.arraycopy(fBuf, 0, vNewBuf, 0, fBuf.length);
      fBuf = vNewBuf;
    }
    fBuf[fCountBuf] = PoolBuffers.popBytes4096();
    fCount = 0;
  }
}
