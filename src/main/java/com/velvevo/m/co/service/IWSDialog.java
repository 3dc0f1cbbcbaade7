package com.velvevo.m.co.service;

import com.velvevo.m.co.dialog.IHDialog;

/**
 * Dialogue d'un service.
 */
public interface IWSDialog extends IHDialog {

  /**
   * The service that opened this dialogue.
   */
  public IWService hGetService();

  public String hGetUrlInUnivers() throws Exception;

  /**
   * true si le dialogue ne peut s'exécuter qu'avec un utilisateur authentifié.
   */
  public boolean hNeedAuthentification();
}
