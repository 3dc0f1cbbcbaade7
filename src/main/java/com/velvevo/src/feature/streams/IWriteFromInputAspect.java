package com.velvevo.src.feature.streams;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.io.InputStream;

/**
 * Aspect d'un contenu qui s'écrit à partir d'un flux d'entrée complet (plutôt que par un flux de sortie).
 */
public interface IWriteFromInputAspect {

  public static final ISrcAspectDef<IWriteFromInputAspect> TYPE = new SrcAspectDef<IWriteFromInputAspect>(IWriteFromInputAspect.class, SrcAspectDef.FLAG_WRITE_CONTENT);

  /**
   * Replaces the whole content with the bytes of pIn. SrcFeatureStreams.writeFrom leaves closing
   * pIn to its caller.
   */
  public void writeFrom(InputStream pIn) throws Exception;

}
