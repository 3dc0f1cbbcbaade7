/*
 * Stream that is always at its end, shared through one instance; each read returns -1.
 */
package com.velvevo.s.fw.utils.stream;

import java.io.IOException;
import java.io.InputStream;

public class HInputStreamEmpty extends InputStream{
  public static final HInputStreamEmpty sSingleton = new HInputStreamEmpty();
  
  @Override
  public final int read() throws IOException {
    return -1;
  }
}
