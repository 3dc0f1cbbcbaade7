package com.velvevo.m.co.univers.fs;

import java.io.Serializable;

/**
 * Informations du gestionnaire de contenu fichiers (WContenuMgrFs) attachées à un composant
 * (IWComposant.wSetContenuMgrInfo) : les dossiers de ses ressources dans l'espace des sources
 * ({re_co}) et dans celui des publications ({ww_co}). Un composant associé a ceux de son composant
 * principal.
 */
public class XInfoComp implements Serializable {

  /**
   * Both folders start null, and associated components reuse their principal component's values.
   */
  public String fUrlSourceReCo = null;

  public String fUrlPublicationReCo = null;

  /**
   * An explicit serialVersionUID keeps saved instances readable after a recompile with unchanged
   * fields.
   */
  private static final long serialVersionUID = 1L;
}
