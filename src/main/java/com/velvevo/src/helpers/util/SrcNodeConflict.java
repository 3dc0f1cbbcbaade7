/*
 * Null node whose content status is always -2; the two shared instances, made with the no-argument
 * constructor, mark out-of-scope and case-conflicting URIs.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcNode;

public class SrcNodeConflict extends SrcNodeNull {

  public SrcNodeConflict(final String pUri) {
    super(pUri);
  }

  public SrcNodeConflict() {
    super();
  }

  public static final ISrcNode URI_OUT_OF_SCOPE = new SrcNodeConflict();

  public static final ISrcNode URI_CASE_CONFLICT = new SrcNodeConflict();

  @Override
  public int getContentStatus() {
    return -2;
  }

}
