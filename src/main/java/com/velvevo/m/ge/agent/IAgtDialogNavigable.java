package com.velvevo.m.ge.agent;

import com.velvevo.m.ge.generator.IGenerator;

import eu.velvevo.core.agt.IAgtDialog;

/**
 * Dialogue d'un agent navigable, exécuté au sein d'une génération.
 */
public interface IAgtDialogNavigable extends IAgtDialog {

  /**
   * @return le générateur du contexte de ce dialogue.
   */
  public IGenerator getGenerator() throws Exception;

  /**
   * Ecrit le script d'entrée (navigation) de ce dialogue.
   */
  public void hWriteScriptEntree(StringBuilder pBuf) throws Exception;

}
