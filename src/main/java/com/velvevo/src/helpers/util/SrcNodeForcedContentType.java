package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import eu.velvevo.commons.mime.MimeMgr;

/**
 * Reusable wrapper that wraps a src node in order to force the mime type to a specific one
 *
 * <p>If a mime type is explictly set it will be returned by the getContentType method.<br/>
 *    Else, if a mime type was defined by the server, it will be returned by the getContentType method<br/>
 *    Else the mime type will be computed from the content uri</p>
 *
 */
public class SrcNodeForcedContentType extends SrcNodeWrapper {

  /** Holds the mime type forced */
  protected String fContentType;

  /**
   * Instantiate a new wrapper
   *
   * <p>The computed mime type will be computed</p>
   */
  public SrcNodeForcedContentType(final ISrcNode pSubSource) {
    super(pSubSource);
  }

  /**
   * Instantiate a new wrapper
   *
   * @param pMimeType
   *          the wrapper will have this mime type
   */
  public SrcNodeForcedContentType(final ISrcNode pSubSource, final String pMimeType) {
    super(pSubSource);
    this.fContentType = pMimeType;
  }

  /**
   * Instantiate a new wrapper
   *
   * <p>The computed mime type will be computed</p>
   */
  public SrcNodeForcedContentType(final ISrcContent pSubSource) {
    super(pSubSource);
  }

  /**
   * Instantiate a new wrapper
   *
   * @param pMimeType
   *          the wrapper will have this mime type
   */
  public SrcNodeForcedContentType(final ISrcContent pSubSource, final String pMimeType) {
    super(pSubSource);
    this.fContentType = pMimeType;
  }

  @Override
  protected ISrcNode xCreateSrcNode(final ISrcNode pSubSource) {
    // Children get the one-argument constructor, so a forced type is not inherited. Each child
    // falls back to its wrapped type or its name.
    return new SrcNodeForcedContentType(pSubSource);
  }

  @Override
  public String getContentType() {
    // Order is the forced type, then the wrapped source's type, then a lookup from the content
    // name.
    if (this.fContentType != null) {
      return this.fContentType;
    }
    String vResult = super.getContentType();
    if (vResult != null) {
      return vResult;
    } else {
      vResult = MimeMgr.getDefaultMimeMgr().searchMimeFromUrl(getContentName());
    }
    return vResult;
  }

  /**
   * Set the mime type
   * @param pContentType
   */
  public void setContentType(final String pContentType) {
    // Passing null drops the forced type and restores the fallbacks.
    this.fContentType = pContentType;
  }

}
