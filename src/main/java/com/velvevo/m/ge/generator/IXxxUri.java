/*
 * Describes a URI bound to one of four numbered spaces (SRC, PUB, DEST, SKIN), readable with or
 * without its query string.
 */
package com.velvevo.m.ge.generator;

public interface IXxxUri extends Comparable {

  public static final int SRC = 0;
  public static final int PUB = 1;
  public static final int DEST = 2;
  public static final int SKIN = 3;

  public int getSpace();

  public void setSpace(int pSpace);

  public String getUri();
  
  public String getUriWoQS();

  public void setUri(String pUri);

}
