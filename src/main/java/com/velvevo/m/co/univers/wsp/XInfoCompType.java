package com.velvevo.m.co.univers.wsp;

import com.velvevo.s.co.source.IHSource;

import java.io.Serializable;
import java.util.List;

/**
 * Informations du gestionnaire de contenu des ateliers (WContenuMgrWsp) attachées à un type de
 * composant : sa feuille de comportement et les ressources qu'elle a utilisées (leur mise à jour fait
 * recompiler le type, CompTypeSet.hLoadComposantTypes), les dossiers de ses alias {re_fc} et {re_fo}.
 */
public class XInfoCompType implements Serializable {

  public IHSource fSourceFc = null;

  public List fSourceResUsed = null;

  /**
   * This holds the folder of the type's own sheet, fUriFcs + "/" + code, for example "/fcs/doc".
   */
  public String fUrlSourceReFc = null;

  public String fUrlSourceReFo = null;

  private static final long serialVersionUID = 1L;
}
