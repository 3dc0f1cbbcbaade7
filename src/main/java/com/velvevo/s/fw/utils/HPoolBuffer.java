package com.velvevo.s.fw.utils;

import java.io.StringWriter;
import java.util.ArrayList;

/**
 * Réserve de buffers réutilisables (octets et caractères de 4096, StringBuffer, StringBuilder, StringWriter).
 * <p>
 * Une instance partagée ({@link #get()}) ; chaque réserve est bornée et protégée par son propre verrou, un
 * buffer pouvant être rendu par un autre thread que celui qui l'a pris. Un buffer rendu ne doit plus être
 * utilisé par l'appelant.
 * </p>
 */
public class HPoolBuffer {

  /** Nombre maximum de buffers gardés par réserve. */
  protected static final int sMaxPooled = 64;

  /** Au-delà de cette capacité, un StringBuffer/StringBuilder/StringWriter rendu n'est pas gardé. */
  protected static final int sMaxCapacity = 64 * 1024;

  /**
   * Created when the class loads, and shared by every caller of get().
   */
  protected static final HPoolBuffer sSingleton = new HPoolBuffer();

  protected final ArrayList<byte[]> fBytes4096 = new ArrayList<byte[]>();

  protected final ArrayList<char[]> fChars4096 = new ArrayList<char[]>();

  protected final ArrayList<StringBuffer> fStringBuffers = new ArrayList<StringBuffer>();

  protected final ArrayList<StringBuilder> fStringBuilders = new ArrayList<StringBuilder>();

  protected final ArrayList<StringWriter> fStringWriters = new ArrayList<StringWriter>();

  /**
   * @return la réserve partagée
   */
  public static HPoolBuffer get() {
    return sSingleton;
  }

  public byte[] hGetBytes4096() {
    synchronized (fBytes4096) {
      int vSize = fBytes4096.size();
      // Taken from the end, so the last buffer freed is reused first and no elements shift.
      if (vSize > 0) return fBytes4096.remove(vSize - 1);
    }
    // When the pool is empty, allocation happens outside the lock.
    return new byte[4096];
  }

  public void hFreeBytes(byte[] pBytes) {
    // Only arrays of exactly 4096 are kept, so every array handed out has that length. Contents
    // are not cleared, and a reused array holds earlier data.
    if (pBytes == null || pBytes.length != 4096) return;
    synchronized (fBytes4096) {
      // Past 64 kept buffers, extras are simply not kept.
      if (fBytes4096.size() < sMaxPooled) fBytes4096.add(pBytes);
    }
  }

  public char[] hGetChars4096() {
    synchronized (fChars4096) {
      int vSize = fChars4096.size();
      if (vSize > 0) return fChars4096.remove(vSize - 1);
    }
    return new char[4096];
  }

  public void hFreeChars(char[] pChars) {
    if (pChars == null || pChars.length != 4096) return;
    synchronized (fChars4096) {
      if (fChars4096.size() < sMaxPooled) fChars4096.add(pChars);
    }
  }

  /**
   * @return un StringBuffer vide
   */
  public StringBuffer hGetStringBuffer() {
    synchronized (fStringBuffers) {
      int vSize = fStringBuffers.size();
      if (vSize > 0) return fStringBuffers.remove(vSize - 1);
    }
    return new StringBuffer(256);
  }

  public void hFreeStringBuffer(StringBuffer pBuf) {
    // Buffers whose capacity passed 65536 are dropped, so the pool does not hold large memory.
    if (pBuf == null || pBuf.capacity() > sMaxCapacity) return;
    // Emptied before pooling, outside the lock, which is what makes hGetStringBuffer return an
    // empty buffer.
    pBuf.setLength(0);
    synchronized (fStringBuffers) {
      if (fStringBuffers.size() < sMaxPooled) fStringBuffers.add(pBuf);
    }
  }

  /**
   * @return un StringBuilder vide
   */
  public StringBuilder hGetStringBuilder() {
    synchronized (fStringBuilders) {
      int vSize = fStringBuilders.size();
      if (vSize > 0) return fStringBuilders.remove(vSize - 1);
    }
    return new StringBuilder(256);
  }

  public void hFreeStringBuilder(StringBuilder pBuf) {
    if (pBuf == null || pBuf.capacity() > sMaxCapacity) return;
    pBuf.setLength(0);
    synchronized (fStringBuilders) {
      if (fStringBuilders.size() < sMaxPooled) fStringBuilders.add(pBuf);
    }
  }

  /**
   * @return un StringWriter vide
   */
  public StringWriter hGetStringWriter() {
    synchronized (fStringWriters) {
      int vSize = fStringWriters.size();
      if (vSize > 0) return fStringWriters.remove(vSize - 1);
    }
    return new StringWriter(256);
  }

  public void hFreeStringWriter(StringWriter pWriter) {
    if (pWriter == null) return;
    // StringWriter is emptied through its StringBuffer, which also gives the capacity checked
    // below.
    StringBuffer vBuf = pWriter.getBuffer();
    if (vBuf.capacity() > sMaxCapacity) return;
    vBuf.setLength(0);
    synchronized (fStringWriters) {
      if (fStringWriters.size() < sMaxPooled) fStringWriters.add(pWriter);
    }
  }
}
