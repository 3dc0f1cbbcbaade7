/*
 * Collects written chars in a growing table of 4096-char blocks taken from an HPoolBuffer pool,
 * with the same layout as the byte version: blocks before fCountBuf are full and block fCountBuf
 * holds fCount chars. The content can be read back through XBufferReader, which has its own cursor
 * over the shared blocks. It can also be sent to a SAX ContentHandler, written to another Writer
 * or turned into a String block by block. hClose returns every block but the first to the pool and
 * empties the buffer.
 */
package com.velvevo.s.fw.utils.stream;

import com.velvevo.s.fw.utils.HPoolBuffer;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.xml.sax.ContentHandler;

public class HBufferStreamChar extends Writer {
  /**
   * Size of every block from hGetChars4096; full blocks are read and copied as exactly this many
   * chars.
   */
  protected static final int   sLengthBuf           = 4096;

  protected HPoolBuffer        fPoolBuf             = null;

  /**
   * Block table; it starts with 12 slots and doubles in xGetNextBuf.
   */
  protected char[][]           fBuf                 = new char[12][];

  /** index du dernier buffer, -1 pour un nouveau buffer. */
  protected int                fCountBuf            = -1;

  /** dernière position du dernier buffer, 0 pour un nouveau buffer. */
  protected int                fCount               = 0;

  /**
   * Reads the parent's blocks in place; fPosBuf is the block index and fPos the offset within it.
   * It reads fCountBuf and fCount live, so later writes are visible to it.
   */
  public static class XBufferReader extends Reader {
    protected int                fPosBuf;
    protected int                fPos;
    protected int                fMarkBuf;
    protected int                fMark;
    /**
     * When true, close also empties the parent through hClose.
     */
    protected boolean            fCloseBufferStream   = false;
    private final HBufferStreamChar fStream;

    public XBufferReader(HBufferStreamChar pStream, boolean pCloseBufferStream) {
      fStream = pStream;
      fPosBuf = 0;
      fPos = 0;
      fMarkBuf = 0;
      fMark = 0;
      fCloseBufferStream = pCloseBufferStream;
    }

    @Override
    public int read() throws IOException {
      if (fPosBuf < fStream.fCountBuf) {
        // An offset equal to sLengthBuf means the block is used up; the cursor moves to the start
        // of the next one.
        if (fPos < sLengthBuf) {
          return fStream.fBuf[fPosBuf][fPos++];
        }
        fPosBuf++;
        fPos = 0;
        if (fPosBuf < fStream.fCountBuf) {
          return fStream.fBuf[fPosBuf][fPos++];
        }
      }
      // In the last block, reading stops at fCount.
      if (fPos < fStream.fCount) {
        return fStream.fBuf[fPosBuf][fPos++];
      }
      return -1;
    }

    @Override
    public int read(char[] pChars, int pOff, int pLen) throws IOException {
      int vRead = 0;
      // Copies from full blocks first and returns as soon as pLen chars are delivered.
      while (fPosBuf < fStream.fCountBuf) {
        if (fPos < sLengthBuf) {
          int vLen = Math.min(pLen, sLengthBuf - fPos);
          System.arraycopy(fStream.fBuf[fPosBuf], fPos, pChars, pOff, vLen);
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
        System.arraycopy(fStream.fBuf[fPosBuf], fPos, pChars, pOff, vLen);
        fPos += vLen;
        return vRead + vLen;
      } else {
        // Gives -1 only if no char was copied.
        return (vRead == 0) ? -1 : vRead;
      }
    }

    @Override
    public boolean ready() throws IOException {
      // Always true, since all data is already in memory and a read never waits.
      return true;
    }

    @Override
    public long skip(long n) throws IOException {
      // Reader.skip reads into a scratch buffer, so skipping goes through read(char[],int,int).
      return super.skip(n);
    }

    @Override
    public void mark(int readlimit) {
      // readlimit is ignored because the blocks stay until hClose.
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

  public HBufferStreamChar() {
    super();
    fPoolBuf = HPoolBuffer.get();
    // Takes block 0 at once, so fCountBuf starts at 0.
    xGetNextBuf();
  }

  public HBufferStreamChar(HPoolBuffer pPoolBuffer) {
    super();
    fPoolBuf = (pPoolBuffer == null) ? HPoolBuffer.get() : pPoolBuffer;
    xGetNextBuf();
  }

  public int hGetLenght() {
    // Example: fCountBuf=1 and fCount=10 give 4106 chars.
    return fCountBuf * sLengthBuf + fCount;
  }

  public Reader hGetReader(boolean pCloseWhenInputStreamIsClosed) throws Exception {
    return new XBufferReader(this, pCloseWhenInputStreamIsClosed);
  }

  /**
   * Sends each full block, then the filled part of the last one, as separate characters calls; the
   * handler may receive the text split at 4096-char boundaries.
   */
  public void hSendToSaxHandler(ContentHandler pContentHandler) throws Exception {
    for (int i = 0; i < fCountBuf; i++) {
      pContentHandler.characters(fBuf[i], 0, sLengthBuf);
    }
    if (fCount > 0) pContentHandler.characters(fBuf[fCountBuf], 0, fCount);
  }

  @Override
  public void close() throws IOException {
  }

  @Override
  public void flush() throws IOException {
  }

  @Override
  public void write(char[] pChars, int pOff, int pLen) throws IOException {
    // The final test catches pOff+pLen overflowing int.
    if (pOff < 0 || pOff > pChars.length || pLen < 0 || pOff + pLen > pChars.length || pOff + pLen < 0) {
      throw new IndexOutOfBoundsException();
    }
    // Example: fCount=4090 and pLen=20 copy 6 chars, take a new block, then copy 14.
    while (pLen > 0) {
      // est ce que l'on doit changer de buffer ? (le dernier buf est plein, fCount vaut donc sLengthBuf)
      if (fCount >= sLengthBuf) {
        xGetNextBuf();
      }
      // cmb de vides dans le buffer
      int vLen = Math.min(pLen, sLengthBuf - fCount);
      System.arraycopy(pChars, pOff, fBuf[fCountBuf], fCount, vLen);
      fCount = fCount + vLen;
      pOff += vLen;
      pLen -= vLen;
    }
  }

  @Override
  public void write(char[] pChars) throws IOException {
    write(pChars, 0, pChars.length);
  }

  @Override
  public void write(int pChar) throws IOException {
    // A new block is taken only when the next char arrives, so the last block may be full.
    if (fCount >= sLengthBuf) {
      xGetNextBuf();
    }
    // The int is narrowed to its low 16 bits.
    fBuf[fCountBuf][fCount++] = (char) pChar;
  }

  /**
   * Example: reaching index 12 grows the table to 24 slots.
   */
  protected final void xGetNextBuf() {
    fCountBuf++;
    fCount = 0;
    if (fBuf.length <= fCountBuf) {
      char[][] vNew = new char[fCountBuf * 2][];
      System.arraycopy(fBuf, 0, vNew, 0, fCountBuf);
      fBuf = vNew;
    }
    fBuf[fCountBuf] = fPoolBuf.hGetChars4096();
  }

  @Override
  public String toString() {
    // The StringBuffer is sized to the exact length, so it never has to grow.
    StringBuffer vBuf = new StringBuffer(hGetLenght());
    for (int i = 0; i < fCountBuf; i++) {
      vBuf.append(fBuf[i], 0, sLengthBuf);
    }
    if (fCount > 0) vBuf.append(fBuf[fCountBuf], 0, fCount);
    return vBuf.toString();
  }

  public void hWriteIn(Writer pStream) throws Exception {
    for (int i = 0; i < fCountBuf; i++) {
      pStream.write(fBuf[i], 0, sLengthBuf);
    }
    if (fCount > 0) pStream.write(fBuf[fCountBuf], 0, fCount);
  }

  public void hClose() {
    char[][] vChars = fBuf;
    // Starts at 1 so block 0 stays for reuse. Open readers keep their old positions.
    for (int i = 1; i <= fCountBuf; i++) {
      fPoolBuf.hFreeChars(vChars[i]);
      vChars[i] = null;
    }
    fCountBuf = 0;
    fCount = 0;
  }

}
