package com.velvevo.src.feature.responsibility;

import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.util.lang.IAdaptable;

/**
 * Utilisateur impliqué sur un noeud, avec ses responsabilités.
 */
public interface IInvolvedUser extends IAdaptable, IJsonisable {

  /** Aucune responsabilité. */
  public static final String[] REPONSABILITIES_NONE = new String[0];

  public String getInvolvedAccount();

  public String[] getUserResponsibilities();

  /**
   * A call without arguments passes an empty array, like REPONSABILITIES_NONE.
   */
  public void setUserResponsibilities(String... pResponsibilities);

}
