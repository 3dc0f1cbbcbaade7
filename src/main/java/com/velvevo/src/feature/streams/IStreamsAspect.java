package com.velvevo.src.feature.streams;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Aspect d'un contenu offrant des flux au-delà de ceux d'ISrcContent : ajout en fin, lecture et écriture de texte.
 */
public interface IStreamsAspect {

  public static final ISrcAspectDef<IStreamsAspect> TYPE = new SrcAspectDef<IStreamsAspect>(IStreamsAspect.class, SrcAspectDef.FLAG_READ_CONTENT | SrcAspectDef.FLAG_WRITE_CONTENT);

  public OutputStream newOutputStreamAppend(boolean pEnsureBuffered) throws Exception;

  /**
   * SrcFeatureStreams passes pEncoding unchanged to newReader and newWriter, so it may be null
   * there. newWriterAppend always receives a resolved encoding.
   */
  public Reader newReader(String pEncoding) throws Exception;

  public Writer newWriter(String pEncoding) throws Exception;

  public Writer newWriterAppend(String pEncoding) throws Exception;

}
