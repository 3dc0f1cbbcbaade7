package com.velvevo.m.ge.generator;

import com.velvevo.src.ISrcNode;

/**
 * Page d'une génération, produite par un template pour un dialogue.
 */
public interface IPage {

  /**
   * @return le fichier de destination de la page.
   */
  public ISrcNode getDestFile();

}
