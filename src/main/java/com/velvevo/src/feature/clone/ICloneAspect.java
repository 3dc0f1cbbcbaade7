package com.velvevo.src.feature.clone;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import eu.velvevo.commons.stream.TimestampObsoleteException;
import eu.velvevo.commons.stream.bytes.IBlob;

/**
 * Aspect d'un noeud clone (ou proxy) d'un noeud d'un autre espace.
 */
public interface ICloneAspect {

  /**
   * Read meta plus write content, so the default rights are RIGHT_READ | RIGHT_WRITE = 5.
   */
  public static final ISrcAspectDef<ICloneAspect> TYPE = new SrcAspectDef<ICloneAspect>(ICloneAspect.class, SrcAspectDef.FLAG_READ_META | SrcAspectDef.FLAG_WRITE_CONTENT);

  public ECloneType getCloneType();

  public String getCloneLabel();

  public ECloneComparison getCloneComparison();

  public ECloneOverride getCloneOverride();

  /** Contenu de la base lors de la dernière synchronisation. */
  public IBlob getCloneLastSynchContent();

  /** Contenu actuel de la base. */
  public IBlob getCloneBaseContent();

  public void updateCloneType(ECloneType pNewType, Object... pOptions);

  /**
   * Unlike updateCloneType, this update declares TimestampObsoleteException, so callers must
   * handle it.
   */
  public void updateCloneContent(ECloneOverride pOverride, String pBaseTimestamp, Object... pOptions) throws TimestampObsoleteException;
}
