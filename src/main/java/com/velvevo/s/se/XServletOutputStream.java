/*
 * Passes response body bytes to the connection stream, committing the owning response before each
 * write, flush and close so its status line and headers always come first. The response must be
 * attached with setResponse before any of these calls. A SocketException during a write closes and
 * drops the stream and is rethrown as ClientAbortException. Once the stream has been dropped or
 * closed, fStream is null and flush and close do nothing.
 */
package com.velvevo.s.se;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

public class XServletOutputStream extends ServletOutputStream {
  
  protected static Charset fUTf8Charset = Charset.forName("UTF-8");
  
  protected XServletResponse fResp;
  protected OutputStream fStream;
  
  public XServletOutputStream(OutputStream pOutputStream) {
    super();
    fStream = pOutputStream;
  }
  
  @Override
  public void close() throws IOException {
    if (fStream != null) {
      // Commits first, so even a response with no body gets its headers before the stream closes.
      fResp.ensureCommitted();
      fStream.close();
      fStream = null;
    }
  }
  
  @Override
  public void flush() throws IOException {
    if (fStream != null) {
      fResp.ensureCommitted();
      fStream.flush();
    }
  }
  
  @Override
  public void write(byte[] pBuff) throws IOException {
    fResp.ensureCommitted();
    try {
      fStream.write(pBuff);
    } catch(SocketException e) {
      // Close the stream
      try { 
        fStream.close(); 
      } catch (Exception ee) {
      } finally {
        fStream = null;
      }
      // The socket error is passed into the ClientAbortException, letting callers tell a vanished
      // client apart from other I/O failures.
      throw new ClientAbortException(e);
    }
  }
  
  @Override
  public void write(byte[] pBuff, int pOff, int pLen) throws IOException {
    fResp.ensureCommitted();
    try {
      fStream.write(pBuff, pOff, pLen);
    } catch(SocketException e) {
      // Close the stream
      try { 
        fStream.close(); 
      } catch (Exception ee) {
      } finally {
        fStream = null;
      }
      throw new ClientAbortException(e);
    }
  }
  
  @Override
  public void write(int pByte) throws IOException {
    fResp.ensureCommitted();
    try {
      fStream.write(pByte);
    } catch(SocketException e) {
      // Close the stream
      try { 
        fStream.close(); 
      } catch (Exception ee) {
      } finally {
        fStream = null;
      }
      throw new ClientAbortException(e);
    }
  }
  
  protected void setResponse(XServletResponse pResp){
    fResp = pResp;
  }

  public void print(String pString) throws IOException {
    if (pString == null) pString = "null";
    // Strings are always written as UTF-8 bytes, whatever encoding the response reports; null
    // prints as "null".
    write(pString.getBytes("UTF-8"));
  }
  
  protected CharsetEncoder getEncoder() {
    // Returns a new encoder on each call, since a CharsetEncoder keeps internal state and cannot
    // be shared between threads.
    return fUTf8Charset.newEncoder();
  }

  @Override
  public boolean isReady() {
    return fStream != null;
  }

  @Override
  public void setWriteListener(WriteListener pListener) {
  }
  
}
