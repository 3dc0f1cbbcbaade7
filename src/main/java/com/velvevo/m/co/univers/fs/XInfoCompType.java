package com.velvevo.m.co.univers.fs;

import java.io.Serializable;

/**
 * Informations du gestionnaire de contenu fichiers (WContenuMgrFs) attachées à un type de composant
 * (IHComposantType.wSetContenuMgrInfo) et partagées par ses types associés : le code de sa
 * prescription et les dossiers de ressources de sa feuille ({re_fc} / {ww_fc}) et de son formulaire
 * ({re_fo} / {ww_fo}) dans les espaces des sources et des publications.
 */
public class XInfoCompType implements Serializable {

  /**
   * Every field starts null, so readers must handle a prescription code or resource folder that
   * was never set.
   */
  public String fCodePresc = null;

  public String fUrlSourceReFc = null;

  public String fUrlSourceReFo = null;

  public String fUrlPublicationReFc = null;

  public String fUrlPublicationReFo = null;

  private static final long serialVersionUID = 1L;
}
