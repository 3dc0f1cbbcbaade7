package eu.velvevo.orient.recordstruct.link;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;

/**
 * Définie la structure (la classe) d'un lien vers un record.
 * 
 * @param <T> Le type de {@link IValueLink} qui sera créé pour porter la valeur de ce lien.
 */
public interface IStructLink<T extends IValue> extends IStruct<T> {

  /**
   * @return Le {@link IStruct} d'un {@link IValueRevLinks} (null si la relation est unidirectionnelle) qui sera créé dans le record
   *         lié pour conserver les "RevLinks" relatifs à ce lien.
   */
  IStruct<? extends IValueRevLinks<?>> getRevLinksStruct();

  /**
   * @return true si ce lien est bi-directionnel, cad si structLink.getRevLinksStruct() n'est pas null.
   */
  boolean isBidirectional();

  /**
   * @return true si, par défaut, le record lié est esclave du lien.
   */
  boolean isLinkedIsSlave();

  /**
   * Comportement par défaut appliqué au IValueLink créé par cette struct de lien. La valeur de ce comportement pour un IValueLink
   * pourra être modifiée via {@link IValueLink#setOnLinkedDeletion(IValueLink.OnLinkedDeletion)}.
   * 
   * @return Comment réagir si le linked est supprimé.
   */
  IValueLink.OnLinkedDeletion onLinkedDeletion();

  /**
   * @return null -- > {@link ISwitchLinkedManager#DEFAULT_MANAGER} (cf constante)
   */
  ISwitchLinkedManager getSwitchLinkManager();

}
