package eu.velvevo.commons.pools;

import java.io.StringWriter;
import java.util.ArrayList;

/**
 * Réserves statiques de buffers réutilisables (octets de 4096 et 64k, caractères de 4096,
 * StringBuilder, StringWriter). Successeur de com.velvevo.s.fw.utils.HPoolBuffer.
 * <p>
 * Chaque réserve est bornée et protégée par son propre verrou, un buffer pouvant être rendu par un
 * autre thread que celui qui l'a pris. Un buffer rendu ne doit plus être utilisé par l'appelant.
 * </p>
 */
public abstract class PoolBuffers {

  /** Nombre maximum de buffers gardés par réserve. */
  protected static final int sMaxPooled = 64;

  /** Au-delà de cette capacité, un StringBuilder/StringWriter rendu n'est pas gardé. */
  protected static final int sMaxCapacity = 64 * 1024;

  /**
   * Each list is also the lock for its own pool, so pops and frees on different pools never block
   * each other.
   */
  protected static final ArrayList<byte[]> sBytes4096 = new ArrayList<byte[]>();

  protected static final ArrayList<byte[]> sBytes64k = new ArrayList<byte[]>();

  protected static final ArrayList<char[]> sChars4096 = new ArrayList<char[]>();

  protected static final ArrayList<StringBuilder> sStringBuilders = new ArrayList<StringBuilder>();

  protected static final ArrayList<StringWriter> sStringWriters = new ArrayList<StringWriter>();

  public static byte[] popBytes4096() {
    byte[] vResult = xPop(sBytes4096);
    // A pooled array still holds the bytes of its last user. Callers must not assume it is zeroed.
    return vResult != null ? vResult : new byte[4096];
  }

  public static byte[] popBytes64k() {
    byte[] vResult = xPop(sBytes64k);
    return vResult != null ? vResult : new byte[64 * 1024];
  }

  /** Rend un tableau obtenu par popBytes4096() ou popBytes64k(). */
  public static void freeBytes(byte[] pBytes) {
    if (pBytes == null) return;
    // Arrays of any other length are dropped silently and left to the garbage collector.
    if (pBytes.length == 4096) xFree(sBytes4096, pBytes);
    else if (pBytes.length == 64 * 1024) xFree(sBytes64k, pBytes);
  }

  public static char[] popChars4096() {
    char[] vResult = xPop(sChars4096);
    return vResult != null ? vResult : new char[4096];
  }

  public static void freeChars(char[] pChars) {
    if (pChars == null || pChars.length != 4096) return;
    xFree(sChars4096, pChars);
  }

  /** @return un StringBuilder vide */
  public static StringBuilder popStringBuilder() {
    StringBuilder vResult = xPop(sStringBuilders);
    return vResult != null ? vResult : new StringBuilder(256);
  }

  public static void freeStringBuilder(StringBuilder pBuf) {
    // Oversized builders are not kept, so one large text does not stay in memory for good.
    // Clearing the builder makes the next popStringBuilder() return an empty one.
    if (pBuf == null || pBuf.capacity() > sMaxCapacity) return;
    pBuf.setLength(0);
    xFree(sStringBuilders, pBuf);
  }

  /** @return le contenu du StringBuilder, qui est rendu à la réserve. */
  public static String getStringAndFreeStringBuilder(StringBuilder pBuf) {
    // The string must be taken before the free. After the free the builder is cleared and may be
    // handed to another thread.
    String vResult = pBuf.toString();
    freeStringBuilder(pBuf);
    return vResult;
  }

  /** @return un StringWriter vide */
  public static StringWriter popStringWriter() {
    StringWriter vResult = xPop(sStringWriters);
    return vResult != null ? vResult : new StringWriter(256);
  }

  public static void freeStringWriter(StringWriter pWriter) {
    if (pWriter == null) return;
    // This is the writer's own buffer, so clearing it empties the writer.
    StringBuffer vBuf = pWriter.getBuffer();
    if (vBuf.capacity() > sMaxCapacity) return;
    vBuf.setLength(0);
    xFree(sStringWriters, pWriter);
  }

  /**
   * Takes from the end of the list, which avoids shifting elements. Null means the pool is empty,
   * and the caller then allocates.
   */
  private static <T> T xPop(ArrayList<T> pPool) {
    synchronized (pPool) {
      int vSize = pPool.size();
      if (vSize > 0) return pPool.remove(vSize - 1);
    }
    return null;
  }

  /**
   * Once sMaxPooled buffers are held, extra ones are dropped. Duplicates are not checked: freeing
   * one buffer twice would let two later pops share it.
   */
  private static <T> void xFree(ArrayList<T> pPool, T pBuf) {
    synchronized (pPool) {
      if (pPool.size() < sMaxPooled) pPool.add(pBuf);
    }
  }
}
