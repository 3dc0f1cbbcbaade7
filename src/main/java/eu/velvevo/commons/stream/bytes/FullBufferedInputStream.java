package eu.velvevo.commons.stream.bytes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Flux qui garde en mémoire tout ce qu'il lit de son flux source, pour pouvoir être relu depuis le
 * début (rewind()). Le flux source peut être détaché (disconnectSubInputStream()) : le flux ne rend
 * alors plus que les octets déjà lus.
 */
public class FullBufferedInputStream extends InputStream {

  protected InputStream fSubStream;

  /** Octets déjà lus du flux source. */
  protected ByteArrayOutputStream fBuffer = new ByteArrayOutputStream(4096);

  /** Copie du buffer pour la relecture (mise à jour à chaque rewind). */
  protected byte[] fBytes = new byte[0];

  /** Position de lecture dans fBytes ; au-delà, lecture du flux source. */
  protected int fPos = 0;

  /** Après rewindForLastRead(), les octets lus du flux source ne sont plus gardés. */
  protected boolean fLastRead = false;

  public FullBufferedInputStream(InputStream pSubStream) {
    fSubStream = pSubStream;
  }

  /** Revient au début du flux. */
  public void rewind() {
    // After destroy() fBuffer is null, so the empty fBytes is kept. Otherwise each rewind copies
    // every byte read so far.
    if (fBuffer != null) fBytes = fBuffer.toByteArray();
    fPos = 0;
  }

  /** Revient au début pour une dernière lecture : la suite n'est plus mémorisée. */
  public void rewindForLastRead() {
    rewind();
    // Set after rewind(), so the bytes already buffered are still replayed once.
    fLastRead = true;
  }

  /**
   * Détache le flux source.
   * @return le flux source (positionné après les octets déjà lus), ou null s'il est déjà détaché.
   */
  public InputStream disconnectSubInputStream() {
    // Bytes already in fBytes stay readable. Only reads from the source stop.
    InputStream vSub = fSubStream;
    fSubStream = null;
    return vSub;
  }

  /** Libère la mémoire et ferme le flux source. */
  public void destroy() {
    fBuffer = null;
    fBytes = new byte[0];
    fPos = 0;
    if (fSubStream != null) {
      try {
        fSubStream.close();
      } catch (IOException e) {
        // ignoré
      }
      fSubStream = null;
    }
  }

  @Override
  public int read() throws IOException {
    // Buffered bytes are replayed first. The source is read only once they are used up.
    if (fPos < fBytes.length) return fBytes[fPos++] & 0xFF;
    if (fSubStream == null) return -1;
    int vByte = fSubStream.read();
    if (vByte >= 0 && !fLastRead && fBuffer != null) fBuffer.write(vByte);
    return vByte;
  }

  @Override
  public int read(byte[] pBuf, int pOff, int pLen) throws IOException {
    if (pLen == 0) return 0;
    if (fPos < fBytes.length) {
      // One call never mixes replayed and source bytes. At the boundary it may return fewer than
      // pLen bytes.
      int vLen = Math.min(pLen, fBytes.length - fPos);
      System.arraycopy(fBytes, fPos, pBuf, pOff, vLen);
      fPos += vLen;
      return vLen;
    }
    if (fSubStream == null) return -1;
    int vRead = fSubStream.read(pBuf, pOff, pLen);
    // Only positive counts are stored. The -1 end marker is not.
    if (vRead > 0 && !fLastRead && fBuffer != null) fBuffer.write(pBuf, pOff, vRead);
    return vRead;
  }

  @Override
  public int available() throws IOException {
    return (fBytes.length - fPos) + (fSubStream != null ? fSubStream.available() : 0);
  }

  /** Sans effet : le flux reste relisible jusqu'à destroy(). */
  @Override
  public void close() throws IOException {
  }
}
