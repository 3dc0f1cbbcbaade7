package com.velvevo.src.act;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;


/**
 * Aspect d'une activité planifiée qui s'exécute à sa date.
 */
public interface IActExecutable {

  /**
   * Write-content only, so the default right is RIGHT_WRITE (4); no read right is required.
   */
  public static final ISrcAspectDef<IActExecutable> TYPE = new SrcAspectDef<IActExecutable>(IActExecutable.class, SrcAspectDef.FLAG_WRITE_CONTENT);

  public void executeAct() throws Exception;
}
