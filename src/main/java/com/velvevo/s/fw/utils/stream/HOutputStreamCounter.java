package com.velvevo.s.fw.utils.stream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Permet de compter la taille du flux
 *
 */
public class HOutputStreamCounter extends OutputStream {
  /** position actuelle dans le flux. */
  protected int                fCount               = 0;

  @Override
  public void write(byte[] b, int off, int pLen) throws IOException {
    fCount += pLen;
  }

  @Override
  public void write(byte[] pBytes) throws IOException {
    fCount += pBytes.length;
  } 

  @Override
  public void write(int b) throws IOException {
    fCount++;
  }

  /** @return la taille du flux. */
  public int hGetLength() {
    return fCount;
  }
  
  public void hReset() {
    fCount = 0;
  }

}
