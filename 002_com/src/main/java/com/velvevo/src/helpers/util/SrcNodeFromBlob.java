/*
 * Serves a node whose bytes, size and optional writability come from a blob passed in at
 * construction. Constructors that take only a blob read the content type from it and leave the
 * modification time at -1; the others take both values explicitly.
 */
package com.velvevo.src.helpers.util;

import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.stream.bytes.IBlobWritable;

import java.io.InputStream;
import java.io.OutputStream;

public class SrcNodeFromBlob extends SrcNodeNull {
	protected IBlob fBlob = null;
	protected long fLastUpdt = -1;
	protected String fContentType = null;
	
	public SrcNodeFromBlob(IBlob pInput) {
	  // The empty string is passed to the parent as URI when none is given.
	  super("");
	  fBlob = pInput;
		fContentType = pInput.getContentType();
	}
	public SrcNodeFromBlob(IBlob pInput, long pLastUpdt, String pContentType) {
    super("");
		fBlob = pInput;
		fLastUpdt = pLastUpdt;
		fContentType = pContentType;
	}
  public SrcNodeFromBlob(String pUri, IBlob pInput) {
    super(pUri);
    fBlob = pInput;fContentType = pInput.getContentType();
  }
	public SrcNodeFromBlob(String pUri, IBlob pInput, long pLastUpdt, String pContentType) {
	  super(pUri);
    fBlob = pInput;
		fLastUpdt = pLastUpdt;
		fContentType = pContentType;
	}
	
	@Override
	public String toString() {
	  return "<srcNode type=\"Buffered\"/>";
	}
	
	@Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
		return fBlob.getInputStream(false);
	}
	
	@Override
	public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    // Writing is possible only when the blob implements IBlobWritable; any other blob yields null.
    if(fBlob instanceof IBlobWritable)
      return ((IBlobWritable)fBlob).asOutputStream(false, pEnsureBuffered);
	  return null;
	}
	
	@Override
	public int getContentStatus() {
		// Always reports status 1, whatever the blob holds.
		return 1;
	}
	
	@Override
	public long getTreeLastModif() {
		// -1 unless a time was passed to a four-argument or three-argument constructor.
		return fLastUpdt;
	}
	
	@Override
	public long getContentSize() {
	  return fBlob.getLength();
	}
	
	@Override
	public String getContentType() {
		return fContentType;
	}
}
