/*
 * Wraps a raw input stream as a servlet body stream that stops at a declared byte count. Once
 * xSetLength gives a length, reads return -1 after that many bytes; a length of -1 lets reads go
 * on until the underlying stream ends. close consumes any unread part of the declared body,
 * leaving the underlying stream just past it without closing it.
 */
package com.velvevo.s.se;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

public class XServletInputStream extends ServletInputStream {

  protected InputStream fInputStream = null;
  protected int fLength = -1; // -1 : indeterminé
  protected int fCount = 0;
  protected boolean fIsClosed = false;

  public XServletInputStream(InputStream pInputStream) {
    super();
    fInputStream = pInputStream;
  }

  @Override
  public int read() throws IOException {
    if (fIsClosed) return -1;
    // Reaching the limit through a single-byte read also marks the stream closed, which isFinished
    // then reports.
    if (fLength >= 0 && fCount >= fLength) {
      fIsClosed = true;
      return -1;
    }
    int vByte = fInputStream.read();
    if (vByte >= 0) {
      fCount++;
    }
    return vByte;
  }

  @Override
  public int available() throws IOException {
    if (fLength < 0) return fInputStream.available();
    if (fCount >= fLength) return 0;
    return fLength - fCount;
  }

  @Override
  public void close() throws IOException {
    if (fIsClosed) return;
    if (fLength > 0) {
      while (fCount < fLength) {
        if (read() < 0) {
          break;
        }
      }
    }
    fInputStream = null;
    fIsClosed = true;
  }

  @Override
  public int read(byte[] pBuffer, int pOffset, int pLen) throws IOException {
    // Adjust read to servlet length rule
    int vToRead = pLen;
    if (fLength >= 0) {
      if (fCount >= fLength) return -1;
      // Example: length 10, 8 bytes already read, pLen 5: only 2 bytes are requested.
      if (fCount + pLen > fLength) vToRead = fLength - fCount;
    }
    // Read
    int vReads = fInputStream.read(pBuffer, pOffset, vToRead);
    if (vReads < 0) {
      // on a read -1
      fLength = fCount;
      return vReads;
    }
    // Adjust job
    fCount += vReads;
    return vReads;
  }

  @Override
  public int read(byte[] pBuffer) throws IOException {
    return read(pBuffer, 0, pBuffer.length);
  }

  protected void xSetLength(int pLength) {
    fLength = pLength;
    // Resets the count, so the new limit applies from the current position.
    fCount = 0;
  }

  @Override
  public boolean isFinished() {
    return fIsClosed;
  }

  @Override
  public boolean isReady() {
    return ! fIsClosed;
  }

  @Override
  public void setReadListener(ReadListener pListener) {
  }

}
