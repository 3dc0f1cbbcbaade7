package com.velvevo.src.feature.streams;

import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Lecture et écriture des flux d'un contenu, en passant par ses aspects {@link IStreamsAspect} et
 * {@link IWriteFromInputAspect} quand il les fournit. L'encodage par défaut des textes est UTF-8.
 */
public class SrcFeatureStreams {

  public static final String DEFAULT_ENCODING = "UTF-8";

  /** Lecteur du texte du contenu, ou null si le contenu n'est pas lisible. */
  public static Reader newReader(ISrcContent pSrc, String pEncoding) throws Exception {
    IStreamsAspect vStreams = pSrc.getAspect(IStreamsAspect.TYPE);
    // When the aspect exists, its result is returned as is, even null, and pEncoding reaches it
    // possibly null.
    if (vStreams != null) return vStreams.newReader(pEncoding);
    InputStream vIn = pSrc.newInputStream(true);
    if (vIn == null) return null;
    // A null encoding falls back to UTF-8. An unknown encoding name throws
    // UnsupportedEncodingException.
    return new InputStreamReader(vIn, pEncoding != null ? pEncoding : DEFAULT_ENCODING);
  }

  /** Écrivain remplaçant le texte du contenu. */
  public static Writer newWriter(ISrcContent pSrc, String pEncoding) throws Exception {
    IStreamsAspect vStreams = pSrc.getAspect(IStreamsAspect.TYPE);
    if (vStreams != null) return vStreams.newWriter(pEncoding);
    OutputStream vOut = pSrc.newOutputStream(true);
    // Unlike writeFrom, content that cannot be written yields null here rather than an
    // IOException.
    if (vOut == null) return null;
    return new OutputStreamWriter(vOut, pEncoding != null ? pEncoding : DEFAULT_ENCODING);
  }

  /** Écrivain ajoutant du texte à la fin du contenu, ou null si le contenu ne le permet pas. */
  public static Writer newWriterAppend(ISrcContent pSrc, String pEncoding) throws Exception {
    IStreamsAspect vStreams = pSrc.getAspect(IStreamsAspect.TYPE);
    // Appending is possible only through the aspect. Without it, null is returned, not a replacing
    // writer.
    if (vStreams == null) return null;
    return vStreams.newWriterAppend(pEncoding != null ? pEncoding : DEFAULT_ENCODING);
  }

  /** Remplace le contenu par les octets du flux (le flux d'entrée est lu jusqu'au bout, pas fermé). */
  public static void writeFrom(ISrcContent pSrc, InputStream pIn) throws Exception {
    IWriteFromInputAspect vWriteFrom = pSrc.getAspect(IWriteFromInputAspect.TYPE);
    if (vWriteFrom != null) {
      vWriteFrom.writeFrom(pIn);
      return;
    }
    // try-with-resources accepts a null resource, so the IOException below is thrown without any
    // close attempt. Otherwise the stream is closed even if the copy fails.
    try (OutputStream vOut = pSrc.newOutputStream(true)) {
      if (vOut == null) throw new IOException("Content not writable: " + pSrc);
      pIn.transferTo(vOut);
    }
  }

  /**
   * Copie le contenu dans le flux de sortie.
   * 
   * @param pCloseOut ferme pOut à la fin.
   */
  public static void writeTo(ISrcContent pSrc, OutputStream pOut, boolean pCloseOut) throws Exception {
    try (InputStream vIn = pSrc.newInputStream(false)) {
      // Unreadable content copies nothing and is not reported as an error.
      if (vIn != null) vIn.transferTo(pOut);
    } finally {
      // pOut is closed in finally, so it is closed too when reading or copying throws.
      if (pCloseOut) pOut.close();
    }
  }

  /** Copie le contenu dans un blob en mémoire, avec son type mime (un contenu illisible donne un blob vide). */
  public static IBlob wrapSrcAsBlob(ISrcContent pSrc) throws Exception {
    OutputStreamBlob vBlob = new OutputStreamBlob();
    vBlob.setContentType(pSrc.getContentType());
    try (InputStream vIn = pSrc.newInputStream(false)) {
      if (vIn != null) vIn.transferTo(vBlob);
    } finally {
      // The blob is closed even when the copy throws, and the exception then still propagates.
      vBlob.close();
    }
    return vBlob;
  }

  /**
   * Flux de sortie qui accumule les octets écrits puis, à la fermeture, les passe en une fois à
   * {@link IWriteFromInputAspect#writeFrom(InputStream)}.
   */
  public static class RedirectOutpuStreamToWriteFrom extends ByteArrayOutputStream {

    protected IWriteFromInputAspect fTarget;

    protected boolean fClosed = false;

    public RedirectOutpuStreamToWriteFrom(IWriteFromInputAspect pTarget) {
      fTarget = pTarget;
    }

    @Override
    public void close() throws IOException {
      if (fClosed) return;
      // The flag is set before writeFrom. A failing write is therefore not retried by a later
      // close, and writeFrom runs at most once.
      fClosed = true;
      try {
        // Only the first count bytes of buf are valid and handed over, not the whole internal
        // array.
        fTarget.writeFrom(new ByteArrayInputStream(buf, 0, count));
      } catch (IOException | RuntimeException e) {
        throw e;
      } catch (Exception e) {
        // Checked exceptions other than IOException are wrapped so that close keeps its
        // IOException signature.
        throw new IOException(e);
      }
    }
  }
}
