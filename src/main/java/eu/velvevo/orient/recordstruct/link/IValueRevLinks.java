package eu.velvevo.orient.recordstruct.link;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;

import java.util.Collection;

/**
 * Une collection de liens inverses portée par le record pointé.
 */
public interface IValueRevLinks<T> extends IValue<T>, IValueOwnerAware {

  /**
   * @return les liens inverses de cette valeur.
   */
  Collection<ILink> getLinks();

  /**
   * Ramène le premier lien.
   */
  ILink getFirstLink();

  /**
   * Indique s'il y a ou non au moins un lien inverse
   */
  boolean hasAtLeastOneRevLink();

  /**
   * Ajoute un lien inverse à la valeur.
   * 
   * @param pRevLink Le lien inverse à associer à cette {@link IValueRevLinks}
   */
  void addRevLink(IValueLink pRevLink);

  /**
   * Supprime le lien inverse.
   * 
   * @param pLink Le lien inverse à supprimer de cette {@link IValueRevLinks}
   */
  void removeRevLink(ILink pLink);

  /**
   * Internal view used to give the reverse-link collection its context.
   */
  public interface IValueRevLinksInternal<T> extends IValueRevLinks<T> {

    void setRevLinksContext(IAdaptable pContext);
  }

}
