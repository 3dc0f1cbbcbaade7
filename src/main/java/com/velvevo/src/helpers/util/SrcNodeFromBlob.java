package com.velvevo.src.helpers.util;

import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.stream.bytes.IBlobWritable;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reusable srcnode that can be build from a buffer like an {@link IBlob}.
 */
public class SrcNodeFromBlob extends SrcNodeNull {

  /**
   * buffer containing the node content
   */
  protected IBlob fBlob = null;

  /**
   * content last updt, or -1 if this node was not created with an ctime
   */
  protected long fLastUpdt = -1;

  /**
   * the mime-Type of this srcContent
   */
  protected String fContentType = null;

  /** Create a srcNode build from the buffer
   * @param pInput must not be null
   */
  public SrcNodeFromBlob(final IBlob pInput) {
    // Nodes built without a URI use "".
    super("");
    this.fBlob = pInput;
    // These constructors read the type from pInput at once, so a null blob fails here. The
    // constructors taking pContentType keep that value even if it is null.
    this.fContentType = pInput.getContentType();
  }

  /** Create a srcNode build from the buffer
   * @param pInput must not be null
   * @param pLastUpdt, the time of last modification
   */
  public SrcNodeFromBlob(final IBlob pInput, final long pLastUpdt) {
    super("");
    this.fBlob = pInput;
    this.fContentType = pInput.getContentType();
    this.fLastUpdt = pLastUpdt;
  }

  /** Create a srcNode build from the buffer
   * @param pInput, must not be null
   * @param pContentType, the mime type
   * @param pLastUpdt, the time of last modification
   */
  public SrcNodeFromBlob(final IBlob pInput, final long pLastUpdt, final String pContentType) {
    super("");
    this.fBlob = pInput;
    this.fLastUpdt = pLastUpdt;
    this.fContentType = pContentType;
  }

  /** Create a srcNode build from the buffer
   * @param pInput, must not be null
   * @param pUri, the uri of this node
   */
  public SrcNodeFromBlob(final String pUri, final IBlob pInput) {
    super(pUri);
    this.fBlob = pInput;
    this.fContentType = pInput.getContentType();
  }

  /** Create a srcNode build from the buffer
   * @param pInput, must not be null
   * @param pContentType, the mime type
   *
   * @param pLastUpdt, the time of last modification
   * @param pUri, the uri of this node
   *
   */
  public SrcNodeFromBlob(final String pUri, final IBlob pInput, final long pLastUpdt, final String pContentType) {
    super(pUri);
    this.fBlob = pInput;
    this.fLastUpdt = pLastUpdt;
    this.fContentType = pContentType;
  }

  @Override
  public String toString() {
    return "<srcNode type=\"Buffered\"/>";
  }

  @Override
  public InputStream newInputStream(final boolean pEnsureBuffered) throws Exception {
    // Each call opens a new stream over the same blob.
    return this.fBlob.getInputStream(false);
  }

  @Override
  public OutputStream newOutputStream(final boolean pEnsureBuffered) throws Exception {
    // A blob that is not writable gives null rather than throwing.
    if (this.fBlob instanceof IBlobWritable) {
      return ((IBlobWritable)this.fBlob).asOutputStream(false, pEnsureBuffered);
    } else {
      return null;
    }
  }

  @Override
  public int getContentStatus() {
    // Always 1, whatever the blob holds, even when it is empty.
    return 1;
  }

  @Override
  public long getTreeLastModif() {
    // -1 when no time was given to the constructor.
    return this.fLastUpdt;
  }

  @Override
  public long getContentSize() {
    return this.fBlob.getLength();
  }

  @Override
  public String getContentType() {
    return this.fContentType;
  }
}
