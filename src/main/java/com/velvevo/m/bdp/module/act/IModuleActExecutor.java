package com.velvevo.m.bdp.module.act;

import eu.velvevo.wsp.item.IItemDef;

/**
 * Module capable d'exécuter une action (tâche, transition de cycle de vie...) sur un item.
 */
public interface IModuleActExecutor {

  /**
   * pOptions is passed through as given. Its meaning depends on the implementing module.
   */
  public void executeAct(IItemDef pItemDef, Object... pOptions);

}
