package com.velvevo.m.co.dialog;

/**
 * Base des objets de paramètres d'entrée d'un dialogue, renseignés depuis une servlet.
 */
public abstract class HInitParams implements IHInitParamsServlet {

  /**
   * Par défaut, le connecteur lit encore cdaction et param de la requête.
   */
  public boolean hIsInitFromServletTotalManage() {
    // Subclasses that read the whole request themselves return true, as HInitParamsWebdav does.
    return false;
  }
}
