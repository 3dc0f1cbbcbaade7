/*
 * Passes bytes straight to a wrapped OutputStream, marking the linked XServletResponse as
 * committed before every write, flush and close. setResponse must run before any of these calls,
 * since each one uses fResp; the XServletResponse constructor makes that call. print encodes text
 * as UTF-8.
 */
package com.velvevo.s.se;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import javax.servlet.ServletOutputStream;

public class XServletOutputStream extends ServletOutputStream {

  protected static Charset fUTf8Charset = Charset.forName("UTF-8");

  // ref la response associée.
  protected XServletResponse fResp;

  protected OutputStream fStream;

  public XServletOutputStream(OutputStream pOutputStream) {
    fStream = pOutputStream;
  }

  @Override
  public void close() throws IOException {
    if (fStream != null) {
      fResp.ensureCommitted();
      fStream.close();
      // Clearing the reference makes any further close do nothing.
      fStream = null;
    }
  }

  @Override
  public void flush() throws IOException {
    // Only commits the response; the wrapped stream itself is not flushed.
    fResp.ensureCommitted();
  }

  @Override
  public void write(byte[] b) throws IOException {
    fResp.ensureCommitted();
    fStream.write(b);
  }

  @Override
  public void write(byte[] pBytes, int pOffset, int pLen) throws IOException {
    fResp.ensureCommitted();
    fStream.write(pBytes, pOffset, pLen);
  }

  @Override
  public void write(int pByte) throws IOException {
    fResp.ensureCommitted();
    fStream.write(pByte);
  }

  protected void setResponse(XServletResponse pResp) {
    fResp = pResp;
  }

  /**
   * @see javax.servlet.ServletOutputStream#print(java.lang.String)
   */
  @Override
  public void print(String pString) throws IOException {
    if (pString == null) {
      // A null string is written as the four bytes of the text null.
      pString = "null";
    }
    write(pString.getBytes("UTF-8"));
  }

  protected CharsetEncoder getEncoder() {
    return fUTf8Charset.newEncoder();
  }

}
