package com.velvevo.src.helpers.util;

import java.io.InputStream;

/**
 * Un ISrcNode de type file, composé d'un InputStream (par exemple, pour avoir le contenu d'un stream comme un ISrcNode). <br/>
 * Un tel ISrcNode n'est pas exploitable plusieurs fois : dès que son InputStream est appelé, le ISrcNode  n'a plus de contenu ; donc trés dangereux ! 
 */
public class SrcNodeOneShot extends SrcNodeNull {
  /**
   * Transient, so the stream is never serialized; a deserialized node has no content to give.
   */
  private transient InputStream fInputStream = null;
  private int fLen = 0;
  private long fLastUpdt = 0L;
  private String fContentType = null;
  private static final long serialVersionUID = -1876254614728632638L;
  
	// -------------------------------------------------
	// Défintion
	// -------------------------------------------------

  public SrcNodeOneShot(InputStream pInput) {
    fInputStream = pInput;
  }

  /**
   * The one-argument constructor leaves length and date at 0 and content type null.
   */
  public SrcNodeOneShot(InputStream pInput, int pLength, long pLastUpdt, String pContentType) {
    fInputStream = pInput;
    fLen = pLength;
    fLastUpdt = pLastUpdt;
    fContentType = pContentType;
  }

  @Override
  public String toString() {
    return "<srcNode type=\"One shot\"/>";
  }
  
	// -------------------------------------------------
	// ISrcNode
	// -------------------------------------------------

	/**
	 * Retourne le flux fourni à la construction (toujours le même objet).
	 */
  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    // Every call returns the same stream and pEnsureBuffered is ignored. Once one caller has read
    // it, later callers get a drained stream.
    return fInputStream;
  }
  
  @Override
  public int getContentStatus() throws Exception {
    // Status 1 makes callers treat this node as a file and read it through newInputStream.
    return 1;
  }

  /**
   * @see com.velvevo.src.helpers.util.SrcNodeNull#getLastModifWithChildren()
   */
  @Override
  public long getLastModifWithChildren() throws Exception {
    return fLastUpdt;
  }

  /**
   * @see com.velvevo.src.helpers.util.SrcNodeNull#getContentSize()
   */
  @Override
  public int getContentSize() throws Exception {
    return fLen;
  }

  /**
   * @see com.velvevo.src.helpers.util.SrcNodeNull#getContentType()
   */
  @Override
  public String getContentType() throws Exception {
    return fContentType;
  }
  
  
}
