package com.velvevo.s.fw.utils.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * IHStream sur un InputStream lu une fois, ou sur un contenu produit par hWriteIn (les sous-classes qui
 * n'ont pas d'InputStream surchargent hWriteIn). Dès qu'il faut relire le contenu (longueur, CRC), il est
 * mis en mémoire dans un HBufferStream.
 */
public class HVirtualStream implements IHStream {

  protected InputStream fInput = null;

  /** Contenu mis en mémoire, null tant qu'il n'a pas fallu relire le flux. */
  protected HBufferStream fBuffer = null;

  public HVirtualStream() {
  }

  public HVirtualStream(InputStream pInput) {
    fInput = pInput;
  }

  @Override
  public int hGetLenght() throws Exception {
    return xGetBuffer().hGetLenght();
  }

  @Override
  public InputStream hGetInputStream(final boolean pCloseWhenInputStreamIsClosed) throws Exception {
    final InputStream vInput;
    // Without a buffer, the source itself is handed out and forgotten, so it is given out at most
    // once.
    if (fBuffer == null && fInput != null) {
      vInput = fInput;
      fInput = null;
    } else {
      // With false, closing the returned stream does not release the buffer. The wrapper below
      // makes that choice.
      vInput = xGetBuffer().hGetInputStream(false);
    }
    return new FilterInputStream(vInput) {
      @Override
      public void close() throws IOException {
        super.close();
        // Runs after the inner stream is closed. An IOException passes through, and other
        // exceptions are wrapped.
        if (pCloseWhenInputStreamIsClosed) {
          try {
            hClose();
          } catch (IOException e) {
            throw e;
          } catch (Exception e) {
            throw new IOException(e);
          }
        }
      }
    };
  }

  /**
   * Copie le contenu dans pStream. Sans mise en mémoire préalable, l'InputStream est consommé puis fermé.
   */
  @Override
  public void hWriteIn(OutputStream pStream) throws Exception {
    if (fBuffer != null) {
      fBuffer.hWriteIn(pStream);
    } else if (fInput != null) {
      InputStream vInput = fInput;
      // Cleared before the copy, so this stream is never read again, even if the copy fails.
      fInput = null;
      HStream.hWrite(vInput, pStream);
    }
  }

  @Override
  public void hUpdateCrc(CRC32 pCrc) throws Exception {
    xGetBuffer().hUpdateCrc(pCrc);
  }

  @Override
  public void hClose() throws Exception {
    if (fInput != null) {
      fInput.close();
      fInput = null;
    }
    if (fBuffer != null) {
      fBuffer.hClose();
      fBuffer = null;
    }
  }

  /**
   * Met le contenu en mémoire (une seule fois) et retourne le buffer.
   */
  protected HBufferStream xGetBuffer() throws Exception {
    if (fBuffer == null) {
      HBufferStream vBuffer = new HBufferStream();
      hWriteIn(vBuffer);
      // Set only after hWriteIn returns. During that call fBuffer is still null, so hWriteIn reads
      // the source rather than the buffer.
      fBuffer = vBuffer;
    }
    return fBuffer;
  }
}
