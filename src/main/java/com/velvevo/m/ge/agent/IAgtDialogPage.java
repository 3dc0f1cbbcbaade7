package com.velvevo.m.ge.agent;

import com.velvevo.m.ge.generator.IPage;

/**
 * Dialogue d'un agent qui produit une page.
 */
public interface IAgtDialogPage extends IAgtDialogNavigable {

  /**
   * @return la page résultat de ce dialogue.
   */
  public IPage getPage();

  /**
   * @return le chemin du fichier de la page, relatif à la racine de la destination (préfixé "mutabledst:" si le nom
   *         peut être changé pour éviter un fichier existant).
   */
  public String getPageUrl() throws Exception;

}
