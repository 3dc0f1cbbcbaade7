package com.velvevo.src.feature.fields;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Aspect d'un contenu dont les données peuvent être modifiées, en une session
 * (<code>startUpdateFields</code>, <code>updateField</code>..., puis <code>endUpdateFields</code> ou
 * <code>cancelUpdateFields</code>).
 */
public interface IFieldsUpdaterAspect {

  public static final ISrcAspectDef<IFieldsUpdaterAspect> TYPE = new SrcAspectDef<IFieldsUpdaterAspect>(IFieldsUpdaterAspect.class, SrcAspectDef.FLAG_WRITE_PROPERTIES | SrcAspectDef.FLAG_WRITE_META);

  public void startUpdateFields() throws Exception;

  public void updateField(String pDataKey, Object pValue) throws Exception;

  /**
   * Closes the session opened by startUpdateFields. cancelUpdateFields is the alternative that
   * declares no exception, for use when an update fails.
   */
  public void endUpdateFields() throws Exception;

  /** @return vrai si une session de modification était en cours. */
  public boolean cancelUpdateFields();

}
