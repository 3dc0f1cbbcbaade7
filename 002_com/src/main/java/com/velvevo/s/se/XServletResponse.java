package com.velvevo.s.se;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;

/**
 * There is no buffering. Writes go straight to the output stream, and the first write commits the
 * response.
 */
public class XServletResponse implements ServletResponse {
  
  //flag indiquant que les headers de la réponse http on été commités. Si commité => impossible de revenir en arrière.
  protected boolean fIsCommitted = false;
  
  //outputStream associé à la réponse http
  protected XServletOutputStream fServletOuputStream;
  
  //writer associé à la réponse http (lazy loading)
  protected PrintWriter fWriter = null; 
  
  public XServletResponse(XServletOutputStream pServletOutputStream) {
    fServletOuputStream = pServletOutputStream;
    fServletOuputStream.setResponse(this);
  }

  public boolean isCommitted() {
    return fIsCommitted;
  }

  public void setContentType(String pContentType) {
    //TODO set le content type
  }

  public void setContentLength(int pLength) {
    //TODO: contrôle closed et si ecraser header précédent...
    //set length à faire via un header http. Ok à condition que soit fait avant le getOuputsStream !!!!! 
    //jamais on ne bufferise la réponse... 
  }

  public ServletOutputStream getOutputStream() throws IOException {
    return fServletOuputStream;
  }

  public PrintWriter getWriter() throws IOException {
    if (fWriter == null) {
      // The writer is created once and wraps the same output stream, so writer output and direct
      // stream output interleave unbuffered at the stream level. Its autoflush is off, so
      // flushBuffer must flush it.
      fWriter = new PrintWriter(new OutputStreamWriter(fServletOuputStream, getCharacterEncoding()), false);
    }
    return fWriter;
  }

  public void flushBuffer() throws IOException {
    // When a writer exists, flushing it pushes its pending characters into the stream, which also
    // commits the response.
    if (fWriter!=null) fWriter.flush();
    else fServletOuputStream.flush();
  }

  public int getBufferSize() {
    //TODO: revoir si on bufferise !!
    return 0;
  }

  public String getCharacterEncoding() {
    //TODO: set le charset à faire dans le content type !!
    return "UTF-8";
  }
  
  public Locale getLocale() {
    //TODO: a revoir
    return null;
  }

  public void reset() {
    //TODO: fait appel à resetBuffer !!
    if (fIsCommitted) {
      // After the first write or flush nothing can be undone. Before that, reset does nothing.
      throw new IllegalStateException();
    }
  }

  @Override
	public void resetBuffer() {
    //TODO: raz du buffer !!
    if (fIsCommitted) {
      // This is called by XRequestDispatcher.forward, so forwarding after any output has been
      // written throws IllegalStateException.
      throw new IllegalStateException();
    }
  }

  public void setBufferSize(int pSize) {
    //TODO same as resetBuffer ...
  }

  public void setLocale(Locale pLocale) {
    //TODO si charset utf8, modif interdit !!!!
  }

  protected void ensureCommitted() throws IOException {
    // The flag is set once and never cleared.
    fIsCommitted = true;
  }
}
