/*
 * Presents one already-opened InputStream as a file node (status 1) with optional length,
 * modification time and content type. Every call to newInputStream returns that same stream
 * object, so what one reader consumes is gone for the next. Everything else, such as lookups and
 * listings, is inherited from SrcNodeNull.
 */
package com.velvevo.src.helpers.util;

import java.io.InputStream;

public class SrcNodeOneShot extends SrcNodeNull  {

  protected InputStream fInputStream = null;
  /**
   * Length and date stay 0 and the content type stays null when the one-argument constructor is
   * used.
   */
  protected long fLen = 0;
  protected long fLastUpdt = 0;
  protected String fContentType = null;

  public SrcNodeOneShot(InputStream pInput) {
    super("");
    fInputStream = pInput;
  }

  public SrcNodeOneShot(InputStream pInput, long pLength,long pLastUpdt, String pContentType) {
    super("");
    fInputStream = pInput;
    fLen = pLength;
    fLastUpdt = pLastUpdt;
    fContentType = pContentType;
  }

  /**
   * The int length is widened to long when it is stored in fLen.
   */
  public SrcNodeOneShot(String pUri, InputStream pInput, int pLength,long pLastUpdt, String pContentType) {
    super(pUri);
    fInputStream = pInput;
    fLen = pLength;
    fLastUpdt = pLastUpdt;
    fContentType = pContentType;
  }
  
  @Override
  public String toString() {
    return "<srcNode type=\"One shot\"/>";
  }
  
  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    // pEnsureBuffered is ignored; the stream comes back exactly as it was given.
    return fInputStream;
  }
  
  
  @Override
  public int getContentStatus()  {
    // Status 1 makes the node count as a file, so ZipperSrc.xZip copies its stream into an entry.
    return 1;
  }

  @Override
  public long getTreeLastModif()  {
    return fLastUpdt;
  }

  @Override
  public long getContentSize()  {
    return fLen;
  }
  
  @Override
  public String getContentType()  {
    return fContentType;
  }

  
}
