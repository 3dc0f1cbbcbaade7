package eu.velvevo.commons.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import eu.velvevo.commons.pools.PoolBuffers;

/**
 * Utilitaires de flux : recopie d'un flux dans un autre, lecture complète d'un Reader.
 */
public abstract class StreamUtils {

  /** Flux d'entrée vide (partagé : il n'a pas d'état). */
  public static final InputStream EMPTY_INPUTSTREAM = new InputStream() {
    @Override
    public int read() {
      return -1;
    }

    @Override
    public int read(byte[] pBuf, int pOff, int pLen) {
      // A zero-length read returns 0 rather than -1, as InputStream requires.
      return pLen == 0 ? 0 : -1;
    }

    @Override
    public int available() {
      return 0;
    }
  };

  /**
   * Recopie le flux d'entrée dans le flux de sortie puis ferme le flux d'entrée (le flux de sortie
   * reste ouvert).
   * @return le nombre d'octets recopiés.
   */
  public static long write(InputStream pIn, OutputStream pOut) throws IOException {
    // Bytes are copied through a 64k buffer and characters through a 4096 buffer, each taken from
    // the pools.
    byte[] vBuf = PoolBuffers.popBytes64k();
    long vCount = 0;
    try {
      int vRead;
      while ((vRead = pIn.read(vBuf)) >= 0) {
        pOut.write(vBuf, 0, vRead);
        // The count is a long, so copies over 2 GB do not overflow it.
        vCount += vRead;
      }
    } finally {
      // The buffer goes back to the pool first, so it is returned even if close() throws.
      PoolBuffers.freeBytes(vBuf);
      pIn.close();
    }
    return vCount;
  }

  /**
   * Recopie le Reader dans le Writer puis ferme le Reader (le Writer reste ouvert).
   * @return le nombre de caractères recopiés.
   */
  public static long write(Reader pReader, Writer pWriter) throws IOException {
    char[] vBuf = PoolBuffers.popChars4096();
    long vCount = 0;
    try {
      int vRead;
      while ((vRead = pReader.read(vBuf)) >= 0) {
        pWriter.write(vBuf, 0, vRead);
        vCount += vRead;
      }
    } finally {
      PoolBuffers.freeChars(vBuf);
      pReader.close();
    }
    return vCount;
  }

  /** Lit tout le Reader (qui est fermé) dans une chaîne. */
  public static String buildString(Reader pReader) throws IOException {
    return buildString(pReader, 256);
  }

  /**
   * Lit tout le Reader (qui est fermé) dans une chaîne.
   * @param pSizeHint taille attendue du contenu (capacité initiale).
   */
  public static String buildString(Reader pReader, int pSizeHint) throws IOException {
    // A zero or negative hint falls back to 256. A negative StringBuilder capacity would throw.
    StringBuilder vBuilder = new StringBuilder(pSizeHint > 0 ? pSizeHint : 256);
    char[] vBuf = PoolBuffers.popChars4096();
    try {
      int vRead;
      while ((vRead = pReader.read(vBuf)) >= 0) {
        vBuilder.append(vBuf, 0, vRead);
      }
    } finally {
      PoolBuffers.freeChars(vBuf);
      pReader.close();
    }
    return vBuilder.toString();
  }
}
