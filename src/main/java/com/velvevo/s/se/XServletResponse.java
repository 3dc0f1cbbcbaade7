/*
 * Base servlet response tied to one XServletOutputStream, which the constructor binds back to this
 * response so the stream can commit it. Commit state is a single flag that ensureCommitted sets
 * and subclasses extend; until it is set, reset and resetBuffer are allowed. Text output goes
 * through a PrintWriter built on first use over the same stream.
 */
package com.velvevo.s.se;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;

public class XServletResponse implements ServletResponse {

  protected boolean fIsCommitted = false;
  protected XServletOutputStream fServletOuputStream ;
  public XServletResponse(XServletOutputStream pServletOutputStream) {
    fServletOuputStream = pServletOutputStream;
    // The stream calls ensureCommitted on this response before any write, so this link must exist
    // before the stream is used.
    fServletOuputStream.setResponse(this);
  }

  public boolean isCommitted() {
    return fIsCommitted;
  }

  @Override
  public void setContentType(String pContentType) {
  }
  
  @Override
  public void setContentLength(int pLength) {
  }
  
  @Override
  public ServletOutputStream getOutputStream() throws IOException {
    return fServletOuputStream;
  }
  
  protected PrintWriter fWriter = null;
  
  @Override
  public PrintWriter getWriter() throws IOException {
    // The charset is fixed when the writer is first built. The writer does not autoflush, so text
    // can sit in its buffers until flushBuffer or close.
    if (fWriter == null) fWriter = new PrintWriter(new OutputStreamWriter(fServletOuputStream, getCharacterEncoding()), false);
    return fWriter;
  }
  
  @Override
  public void flushBuffer() throws IOException {
    // Flushing the writer also flushes the stream beneath it, so only one flush is needed.
    if (fWriter != null) fWriter.flush();
    else fServletOuputStream.flush();
  }
  
  @Override
  public int getBufferSize() {
    return 0;
  }
  
  @Override
  public String getCharacterEncoding() {
    return "UTF-8";
  }
  
  @Override
  public Locale getLocale() {
    return null;
  }
  
  @Override
  public void reset() {
    if (fIsCommitted) throw new IllegalStateException();
  }
  
  @Override
  public void resetBuffer() {
    if (fIsCommitted) throw new IllegalStateException();
  }
  
  @Override
  public void setBufferSize(int pSize) {
  }
  
  @Override
  public void setLocale(Locale pLocale) {
  }
  
  protected void ensureCommitted() throws IOException {
    // Only records the commit; a subclass calls this before writing its own headers.
    fIsCommitted = true;
  }
  
  @Override
  public String getContentType() {
    return null;
  }

  @Override
  public void setCharacterEncoding(String pCharset) {
  }

  @Override
  public void setContentLengthLong(long pLength) {
  }
  
}
