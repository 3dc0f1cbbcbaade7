/*
 * Wraps a JDBC result stream and owns its pooled connection and statement, returning them to the
 * pool at end of data, on close, or when a shared daemon controller finds the stream idle. Every
 * read, mark, markSupported, reset and skip sets fAcceded. The controller clears that flag on each
 * pass and closes any stream whose flag stayed false since the previous pass. Streams register in
 * the constructor and unregister in hDisconnect, which acts only while fPool is non-null.
 */
package com.velvevo.m.bdp.transaction;

import com.velvevo.s.fw.pooljdbc.IHPoolConnectionJdbc;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Statement;

public class XAutoReleaseConInputStream extends FilterInputStream {
	// Gestion de la fermeture et de la libération de la connexion
  protected static XStreamControler sControler = new XStreamControler();
  static {
  	// One controller thread, started when the class loads, watches every instance.
  	sControler.start();
  }
  // Connexion BD utilisé par le flux
  protected IHPoolConnectionJdbc fPool = null;
  protected Connection fConnection = null;
  protected Statement fSqlStatement = null;
  
  protected String fDescription = null;

	/**
	 * Starts true so a new stream survives the controller's first pass.
	 */
	protected boolean fAcceded = true;

  public XAutoReleaseConInputStream(InputStream pIn, IHPoolConnectionJdbc pPool, Connection pCon, Statement pStatement) {
  	super(pIn);
  	fPool = pPool;
  	fConnection = pCon;
  	fSqlStatement = pStatement;
  	sControler.hAddStream(this);
  }

  // Retourne true si l'input stream a libéré la connection
  public final boolean hIsDisconnected() {
  	return fPool == null;
  }
  
  public XAutoReleaseConInputStream(InputStream pIn, IHPoolConnectionJdbc pPool, Connection pCon, Statement pStatement, String pDescription) {
  	this(pIn, pPool, pCon, pStatement);
  	fDescription = pDescription;
  }

  public synchronized void close() throws IOException{
	    fAcceded = true;
	    try{ 
	      in.close();
	    }
	    catch(Exception e){
	      
	    }
	    finally{ 
	     // The connection is released even when closing the wrapped stream fails.
	     hDisconnect();
	    }
  }

  public void hDisconnect(){
  	if (fPool != null){
		  try{
		    // Each step has its own try, so a failing statement close still lets the connection be
		    // released.
		    if (fSqlStatement != null) fSqlStatement.close();
		  } catch (Throwable e){}
		  try{
		  	fPool.hReleaseConnection(fConnection);
		  } catch (Throwable e){}
		  // Clearing fPool makes later calls do nothing and marks the stream as disconnected.
		  fPool = null;
		  fConnection = null;
		  fSqlStatement = null;
		  sControler.hRemoveStream(this);
  	}
  }

	public int available() throws IOException {
    // Does not set fAcceded, so calling only this method does not keep the stream alive.
    return in.available();
  }

  public void mark(int readlimit){
    fAcceded = true;
    in.mark(readlimit);
  }

  public boolean markSupported(){
    fAcceded = true;
    return in.markSupported();
  }
  
  public int read() throws IOException{
    fAcceded = true;
    int vRes = in.read();
    // End of data (-1) releases the connection at once, before close is called.
    if (vRes == -1) hDisconnect();
    return vRes;
  }

  public int read(byte b[], int off, int len) throws IOException{
    fAcceded = true;
    int vRes = in.read(b, off, len);
    if (vRes == -1) hDisconnect();
    return vRes;
  }

  public int read(byte b[]) throws IOException{
    fAcceded = true;
    int vRes = in.read(b);
    if (vRes == -1) hDisconnect();
    return vRes;
  }

  public void reset() throws IOException{
    fAcceded = true;
    in.reset();
  }

  public long skip(long n) throws IOException{
    fAcceded = true;
    return in.skip(n);
  }

  public String toString() {
  	return fDescription != null ? fDescription : super.toString();
  }
}
