/*
 * Collects written bytes in a growing table of 4096-byte blocks taken from an HPoolBuffer pool,
 * and gives the content back without first merging it into one array. The content can be read
 * back, measured, copied to another stream, fed to a CRC32 or turned into a String. Blocks 0 to
 * fCountBuf-1 are full and block fCountBuf holds fCount bytes; every reader and bulk method relies
 * on this layout. Each XBufferInputStream keeps its own cursor over the shared blocks, so several
 * readers can walk the same content. hClose hands every block but the first back to the pool and
 * leaves the stream empty.
 */
package com.velvevo.s.fw.utils.stream;

import com.velvevo.s.fw.utils.HPoolBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;

public class HBufferStream extends OutputStream implements IHStream {
  /**
   * Size of every block; blocks come from hGetBytes4096, and the readers and bulk methods treat
   * each earlier block as holding exactly this many bytes.
   */
  protected static final int   sLengthBuf           = 4096;

  /**
   * Pool that supplies blocks in xGetNextBuf and takes them back in hClose.
   */
  protected HPoolBuffer        fPoolBuf             = null;

  /**
   * Block table; it starts with 12 slots and xGetNextBuf doubles it when full.
   */
  protected byte[][]           fBuf                 = new byte[12][];

  /** index du dernier buffer, -1 pour un nouveau buffer. */
  protected int                fCountBuf            = -1;

  /** dernière position du dernier buffer, 0 pour un nouveau buffer. */
  protected int                fCount               = 0;

  /**
   * Reads the parent's blocks in place with its own block index (fPosBuf) and offset (fPos). It
   * reads fCountBuf and fCount live, so bytes written after it was created are still seen.
   */
  public static class XBufferInputStream extends InputStream {
    private final HBufferStream fStream;
    protected int                fPosBuf;

    protected int                fPos;

    protected int                fMarkBuf;

    protected int                fMark;

    /**
     * When true, close also empties the parent stream through hClose.
     */
    boolean                      fCloseBufferStream   = false;

    public XBufferInputStream(HBufferStream pStream, boolean pCloseBufferStream) {
      fStream = pStream;
      fPosBuf = 0;
      fPos = 0;
      fMarkBuf = 0;
      fMark = 0;
      fCloseBufferStream = pCloseBufferStream;
    }

    @Override
    public int available() throws IOException {
      // Example: fCountBuf=2, fCount=100 and the reader at block 0, offset 10 gives
      // 4096-10+100=4186 here, and the loop adds block 1 for 8282, which is the total of 8292
      // minus the 10 bytes already read.
      int vRest = (fPosBuf < fStream.fCountBuf) ? (sLengthBuf - fPos + fStream.fCount) : (fStream.fCount - fPos);
      for (int i = fPosBuf + 1; i < fStream.fCountBuf; i++) {
        vRest += sLengthBuf;
      }
      return vRest;
    }

    @Override
    public int read() throws IOException {
      if (fPosBuf < fStream.fCountBuf) {
        // An offset equal to sLengthBuf means this full block is used up, so the cursor moves to
        // the start of the next block.
        if (fPos < sLengthBuf) {
          return fStream.fBuf[fPosBuf][fPos++] & 0xff;
        }
        fPosBuf++;
        fPos = 0;
        if (fPosBuf < fStream.fCountBuf) {
          return fStream.fBuf[fPosBuf][fPos++] & 0xff;
        }
      }
      // In the last block, reading stops at fCount rather than at the block size.
      if (fPos < fStream.fCount) {
        return fStream.fBuf[fPosBuf][fPos++] & 0xff;
      }
      return -1;
    }

    @Override
    public int read(byte[] pBytes, int pOff, int pLen) throws IOException {
      int vRead = 0;
      // Drains full blocks first and returns as soon as the request is met. A fully consumed block
      // falls through to the index step below.
      while (fPosBuf < fStream.fCountBuf) {
        if (fPos < sLengthBuf) {
          int vLen = Math.min(pLen, sLengthBuf - fPos);
          System.arraycopy(fStream.fBuf[fPosBuf], fPos, pBytes, pOff, vLen);
          fPos += vLen;
          vRead += vLen;
          if (vLen == pLen) return vRead;
          pOff += vLen;
          pLen -= vLen;
        }
        fPosBuf++;
        fPos = 0;
      }
      if (fPos < fStream.fCount) {
        int vLen = Math.min(pLen, fStream.fCount - fPos);
        System.arraycopy(fStream.fBuf[fPosBuf], fPos, pBytes, pOff, vLen);
        fPos += vLen;
        return vRead + vLen;
      } else {
        // Gives -1 only when nothing was copied, as the InputStream contract requires at end of
        // data.
        return (vRead == 0) ? -1 : vRead;
      }
    }

    @Override
    public long skip(long n) throws IOException {
      // InputStream.skip moves forward by reading into a scratch buffer, so it goes through
      // read(byte[],int,int) above.
      return super.skip(n);
    }

    @Override
    public void mark(int readlimit) {
      // readlimit is ignored because the data stays in the blocks until hClose, so any marked
      // position can be restored.
      fMarkBuf = fPosBuf;
      fMark = fPos;
    }

    @Override
    public boolean markSupported() {
      return true;
    }

    @Override
    public void reset() throws IOException {
      fPosBuf = fMarkBuf;
      fPos = fMark;
    }

    @Override
    public void close() throws IOException {
      if (fCloseBufferStream) fStream.hClose();
    }
  }

  public HBufferStream() {
    super();
    // Takes block 0 at once, so fCountBuf is 0 and writes never find an empty table.
    fPoolBuf = HPoolBuffer.get();
    xGetNextBuf();
  }

  public HBufferStream(HPoolBuffer pPoolBuffer) {
    super();
    fPoolBuf = (pPoolBuffer == null) ? HPoolBuffer.get() : pPoolBuffer;
    xGetNextBuf();
  }

  @Override
  public int hGetLenght() {
    // Example: fCountBuf=2 and fCount=100 give 2*4096+100=8292 bytes.
    return fCountBuf * sLengthBuf + fCount;
  }

  @Override
  public InputStream hGetInputStream(boolean pCloseWhenInputStreamIsClosed) throws Exception {
    return new XBufferInputStream(this, pCloseWhenInputStreamIsClosed);
  }

  @Override
  public void close() throws IOException {
  }

  @Override
  public void flush() throws IOException {
  }

  @Override
  public void write(byte[] pBytes, int pOff, int pLen) throws IOException {
    // The last test catches pOff+pLen overflowing int.
    if (pOff < 0 || pOff > pBytes.length || pLen < 0 || pOff + pLen > pBytes.length || pOff + pLen < 0) {
      throw new IndexOutOfBoundsException();
    }
    // Example: fCount=4000 and pLen=300 copy 96 bytes to fill the block, then take a new block and
    // copy the remaining 204.
    while (pLen > 0) {
      // est ce que l'on doit changer de buffer ? (le dernier buf est plein, fCount vaut donc sLengthBuf)
      if (fCount >= sLengthBuf) {
        xGetNextBuf();
      }
      // cmb de vides dans le buffer
      int vLen = Math.min(pLen, sLengthBuf - fCount);
      System.arraycopy(pBytes, pOff, fBuf[fCountBuf], fCount, vLen);
      fCount = fCount + vLen;
      pOff += vLen;
      pLen -= vLen;
    }
  }

  @Override
  public void write(byte[] pBytes) throws IOException {
    write(pBytes, 0, pBytes.length);
  }

  @Override
  public void write(int pByte) throws IOException {
    // A new block is taken only when the next byte arrives, so a full last block (fCount==4096) is
    // a valid state.
    if (fCount >= sLengthBuf) {
      xGetNextBuf();
    }
    fBuf[fCountBuf][fCount++] = (byte) pByte;
  }

  /**
   * Example: when fCountBuf reaches 12, the table grows to 24 slots and the 12 existing block
   * references are copied over.
   */
  protected final void xGetNextBuf() {
    fCountBuf++;
    fCount = 0;
    if (fBuf.length <= fCountBuf) {
      byte[][] vNew = new byte[fCountBuf * 2][];
      System.arraycopy(fBuf, 0, vNew, 0, fCountBuf);
      fBuf = vNew;
    }
    fBuf[fCountBuf] = fPoolBuf.hGetBytes4096();
  }

  @Override
  public String toString() {
    // Decodes with the platform default charset.
    byte[] vBytes = new byte[hGetLenght()];
    for (int i = 0; i < fCountBuf; i++) {
      System.arraycopy(fBuf[i], 0, vBytes, i * sLengthBuf, sLengthBuf);
    }
    System.arraycopy(fBuf[fCountBuf], 0, vBytes, fCountBuf * sLengthBuf, fCount);
    return new String(vBytes);
  }

  /**
   * pEncoding is a charset name; an unknown name makes the String constructor throw.
   */
  public String toString(String pEncoding) throws Exception {
    byte[] vBytes = new byte[hGetLenght()];
    for (int i = 0; i < fCountBuf; i++) {
      System.arraycopy(fBuf[i], 0, vBytes, i * sLengthBuf, sLengthBuf);
    }
    System.arraycopy(fBuf[fCountBuf], 0, vBytes, fCountBuf * sLengthBuf, fCount);
    return new String(vBytes, pEncoding);
  }

  public void hWriteIn(OutputStream pStream) throws Exception {
    for (int i = 0; i < fCountBuf; i++) {
      pStream.write(fBuf[i], 0, sLengthBuf);
    }
    // An empty last block is skipped; a full last block is written by this line instead.
    if (fCount > 0) pStream.write(fBuf[fCountBuf], 0, fCount);
  }

  @Override
  public void hUpdateCrc(CRC32 pCrc) throws Exception {
    for (int i = 0; i < fCountBuf; i++) {
      pCrc.update(fBuf[i], 0, sLengthBuf);
    }
    if (fCount > 0) pCrc.update(fBuf[fCountBuf], 0, fCount);
  }

  /**
   * Block 0 stays in place for reuse, so the stream can be written again. Open readers keep their
   * old positions.
   */
  public void hClose() {
    byte[][] vBytes = fBuf;
    for (int i = 1; i <= fCountBuf; i++) {
      fPoolBuf.hFreeBytes(vBytes[i]);
      vBytes[i] = null;
    }
    fCountBuf = 0;
    fCount = 0;
  }

}
