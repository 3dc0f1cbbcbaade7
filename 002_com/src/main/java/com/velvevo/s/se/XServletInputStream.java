package com.velvevo.s.se;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

public class XServletInputStream extends ServletInputStream {
  
  //stream de lecture source
  protected InputStream fInputStream  = null;
  
  //length spécifié du stream source en lecture
  protected int fLength = -1;
  
  //count des octets lus sur le stream source
  protected int fCount = 0;
  
  //indique que le stream instrumenté (this) est terminé
  protected boolean fIsClosed = false;
  
  public XServletInputStream(InputStream pInputStream) {
    fInputStream = pInputStream;
  }

  public int read() throws IOException {
    // Once the limit has been reached, every later read keeps returning end of stream, even after
    // xSetLength.
    if (fIsClosed) return -1;
    // A negative fLength means there is no limit and reads go straight through to the source
    // stream.
    if (fLength>=0 && fCount >= fLength) {
      fIsClosed = true;
      return -1;
    }
    int b = fInputStream.read();
    if (b>=0) fCount++;
    return b;
  }
  
  public int available() throws IOException {
    if (fLength < 0) return fInputStream.available();
    if (fCount >= fLength) return 0;
    else return fLength - fCount;
  }
  
  public void close() throws IOException {
    if (fIsClosed) return;
    // Reading the unread bytes up to fLength before releasing the stream moves the underlying
    // stream past this body.
    if (fLength > 0) {
      //on aspire le reste du stream
      while (fCount<fLength && read()>=0);
    }
    fInputStream = null;
    fIsClosed = true;
  }
  
  public int read(byte[] b, int off, int pLen) throws IOException {
    int vToRead = pLen;
    if (fLength>=0) {
      if (fCount >= fLength) return -1;
      // The read is capped so that it never passes fLength. For example with fLength 100, fCount
      // 90 and pLen 50, only 10 bytes are read.
      if (fCount+pLen > fLength) vToRead = fLength - fCount; 
    }
    int vReads = fInputStream.read(b, off, vToRead);
    // Only -1 ends the source, so fLength shrinks to what was actually read. A short read is
    // normal on a socket and leaves the limit as it is.
    if (vReads < 0) {
      //stream source terminé quelque soit fLength !!
      fLength = fCount;
      return vReads;
    }
    fCount = fCount+vReads;
    return vReads;
  }

  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  /**
   * Setting a new length starts a fresh count for the next body.
   */
  protected void xSetLength(int pLength) {
    fLength = pLength;
    fCount = 0;
  }
}
