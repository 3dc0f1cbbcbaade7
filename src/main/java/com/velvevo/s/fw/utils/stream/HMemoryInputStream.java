/*
 * Wraps a source stream and keeps a copy of every byte pulled from it in pooled 4096-byte blocks.
 * This lets mark, reset and hResetZero go back to any earlier position. Reads are served from the
 * stored blocks first. Only when the cursor reaches the write end (fPosBuf==fCountBuf and
 * fPos==fCount) is the source read, and the new bytes are appended to the blocks. At the source's
 * end it is closed and set to null, after which only stored bytes can be read. hPurge frees the
 * stored data, and hStopReadSource detaches the source while keeping what was already stored.
 */
package com.velvevo.s.fw.utils.stream;

import com.velvevo.s.fw.utils.HPoolBuffer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HMemoryInputStream extends FilterInputStream {

  protected HPoolBuffer fPoolBuf     = null;

  protected byte[][]    fBuf         = new byte[10][];

  protected int         fCountBuf    = -1;
  protected int         fCount       = 0;
  /**
   * These take the values above (-1 and 0); the constructor's xGetNextBuf then sets both the
   * cursor and the write end to block 0.
   */
  protected int         fPosBuf      = fCountBuf;
  protected int         fPos         = fCount;

  protected int         fMarkBuf     = 0;
  protected int         fMark        = 0;

  
  public HMemoryInputStream(InputStream pIn) {
    super(pIn);
    fPoolBuf = HPoolBuffer.get();
    xGetNextBuf();
  }

  public HMemoryInputStream(InputStream pIn, HPoolBuffer pPoolBuffer) {
    super(pIn);
    fPoolBuf = (pPoolBuffer == null) ? HPoolBuffer.get() : pPoolBuffer;
    xGetNextBuf();
  }

  @Override
  public int available() throws IOException {
    int vRes = 0;
    // Example: fPosBuf=0, fPos=10, fCountBuf=1, fCount=5 give 4096 here plus 5-10, so 4091 stored
    // bytes are unread, plus whatever the source reports.
    for (int i = fPosBuf; i < fCountBuf; i++) {
      vRes += fBuf[i].length;
    }
    vRes += fCount - fPos + ((in != null) ? in.available() : 0);
    return vRes;
  }

  @Override
  public void close() throws IOException {
    if (in != null) read();
  }

  @Override
  public synchronized void mark(int readlimit) {
    fMarkBuf = fPosBuf;
    fMark = fPos;
  }

  @Override
  public boolean markSupported() {
    return true;
  }

  @Override
  public int read() throws IOException {
    byte vRes;
    if (fPosBuf < fCountBuf) {
      vRes = fBuf[fPosBuf][fPos];
      fPos++;
      // After the last byte of a block, the cursor moves to the start of the next one.
      if (fPos >= fBuf[fPosBuf].length) {
        fPosBuf++;
        fPos = 0;
      }
    } else if (fPos < fCount) {
      vRes = fBuf[fPosBuf][fPos];
      fPos++;
    } else if (in != null) {
      int vRead = in.read();
      if (vRead == -1) {
        in.close();
        in = null;
        return -1;
      } else {
        vRes = (byte) vRead;
        fBuf[fPosBuf][fCount++] = vRes;
        if (fCount >= fBuf[fPosBuf].length) {
          xGetNextBuf();
        }
        // Keeps the cursor at the write end. xGetNextBuf has already moved fPosBuf to the new
        // block when the old one filled.
        fPos = fCount;
      }
    } else {
      return -1;
    }
    return vRes & 0xff;
  }

  @Override
  public int read(byte[] pB, int pOff, int pLen) throws IOException {
    // The OR is negative if any term is negative, which also catches pOff+pLen overflowing int.
    if ((pOff | pLen | (pOff + pLen) | (pB.length - (pOff + pLen))) < 0) { throw new IndexOutOfBoundsException(); }
    if (pLen == 0) { return 0; }
    int vNbRead = 0, vOff = pOff, vLen = pLen;
    while (fPosBuf < fCountBuf) {
      int vDispo = fBuf[fPosBuf].length - fPos;
      if (vDispo > vLen) {
        System.arraycopy(fBuf[fPosBuf], fPos, pB, vOff, vLen);
        vNbRead += vLen;
        fPos += vLen;
        return vNbRead;
      } else {
        System.arraycopy(fBuf[fPosBuf], fPos, pB, vOff, vDispo);
        vNbRead += vDispo;
        fPosBuf++;
        fPos = 0;
        if (vLen == vDispo) {
          return vNbRead;
        } else {
          vOff += vDispo;
          vLen -= vDispo;
        }
      }
    }
    // Then the filled part of the last block, up to fCount.
    if (fPosBuf == fCountBuf && fCount > fPos) {
      int vDispo = fCount - fPos;
      if (vDispo > vLen) {
        System.arraycopy(fBuf[fPosBuf], fPos, pB, vOff, vLen);
        vNbRead += vLen;
        fPos += vLen;
        return vNbRead;
      } else {
        System.arraycopy(fBuf[fPosBuf], fPos, pB, vOff, vDispo);
        fPos += vDispo;
        vNbRead += vDispo;
        if (vLen == vDispo) {
          return vNbRead;
        } else {
          vOff += vDispo;
          vLen -= vDispo;
        }
      }
    }
    if (in != null) {
      // The source writes straight into the caller's array, and those bytes are then copied into
      // the blocks.
      int vRead = in.read(pB, vOff, vLen);
      if (vRead == -1) {
        in.close();
        in = null;
        return vNbRead > 0 ? vNbRead : -1;
      } else {
        // A zero-byte read returns what was served so far. A short read narrows vLen so only the
        // received bytes are stored.
        if (vRead < vLen) if (vRead == 0) {
          return vNbRead;
        } else {
          vLen = vRead;
        }
        vNbRead += vRead;
        // Example: fCount=4000 and vRead=300 copy 96 bytes to fill the block, take a new block,
        // then copy the other 204, leaving fCount=204.
        int vDispo = fBuf[fCountBuf].length - fCount;
        while (vLen >= vDispo) {
          System.arraycopy(pB, vOff, fBuf[fCountBuf], fCount, vDispo);
          xGetNextBuf();
          if (vLen == vDispo) {
            // Exact fill: xGetNextBuf set fCount to 0, so the cursor moves to the start of the new
            // empty block.
            fPos = fCount;
            fPosBuf = fCountBuf;
            return vNbRead;
          } else {
            vOff += vDispo;
            vLen -= vDispo;
            vDispo = fBuf[fCountBuf].length;
          }
        }
        System.arraycopy(pB, vOff, fBuf[fCountBuf], fCount, vLen);
        fCount += vLen;
        fPos = fCount;
        return vNbRead;
      }
    } else {
      return vNbRead > 0 ? vNbRead : -1;
    }
  }
  
  @Override
  public void reset() throws IOException {
    fPosBuf = fMarkBuf;
    fPos = fMark;
  }

  @Override
  public final long skip(long n) throws IOException {
    // Skipping is refused outright, so callers must read to move forward.
    throw new IOException("skip not implemented in " + getClass().getName());
  }

  /**
   * Frees each block before the current last one, resets counts and positions to zero, and closes
   * the source, ignoring any error.
   */
  public void hPurge() {
    for (int i = 0; i < fCountBuf; i++) {
      fPoolBuf.hFreeBytes(fBuf[i]);
      fBuf[i] = null;
    }
    fCountBuf = 0;
    fCount = 0;
    fPosBuf = 0;
    fPos = 0;
    if (in != null) {
      try {
        in.close();
      } catch (Exception e) {
      }
      in = null;
    }
  }

  /** Reset l'InputStream au début */
  public void hResetZero() throws IOException{
    // Stored bytes are replayed from the first one, then reading continues from the source if it
    // is still attached.
    fPos = 0;
    fPosBuf = 0;
  }
  
  /**
   * Reads one byte to test the source. At its end, the source is closed and null is returned.
   * Otherwise that byte is stored so this stream can still deliver it, and the source, now past
   * that byte, is returned while this stream stops reading from it.
   */
  public InputStream hStopReadSource() throws IOException {
    InputStream vIn = in;
    if (in != null) {
      int vRead = -1;
      try {
        vRead = in.read();
      } catch (Exception e) {
      }
      if (vRead == -1) {
        in.close();
        in = null;
        vIn = null;
      } else {
        fBuf[fCountBuf][fCount++] = (byte) vRead;
        if (fCount >= fBuf[fCountBuf].length) {
          // xGetNextBuf moves fPosBuf to the new block, so the reader's position is saved and
          // restored around it.
          int vPosBuf = fPosBuf;
          xGetNextBuf();
          fPosBuf = vPosBuf;
        }
        in = null;
      }
    }
    return vIn;
  }

  /**
   * Unlike the writer classes, this also moves the read cursor to the new block, which matches the
   * case where reading has caught up with the write end.
   */
  protected final void xGetNextBuf() {
    fCountBuf++;
    fPosBuf = fCountBuf;
    fCount = 0;
    if (fBuf.length <= fCountBuf) {
      byte[][] vNew = new byte[fCountBuf * 2][];
      System.arraycopy(fBuf, 0, vNew, 0, fCountBuf);
      fBuf = vNew;
    }
    fBuf[fCountBuf] = fPoolBuf.hGetBytes4096();
  }

}
