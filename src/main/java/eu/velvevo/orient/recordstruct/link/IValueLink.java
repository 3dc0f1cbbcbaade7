package eu.velvevo.orient.recordstruct.link;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;

/**
 * Le {@link IValue} concret d'un lien.
 */
public interface IValueLink extends IValue<ILink>, ILink, IValueOwnerAware {

  /**
   * Interface qu'une implémentation peut utiliser
   */
  public interface IValueLinkInternal extends IValueLink {
    /**
     * Tells whether this value matches the given link, so the link can be bound to it.
     */
    boolean isLinkValueBindedWith(ILink pLink);

    /**
     * Si possible supprime cette instance de sa collection de valeurs. Ce qui supprime le lien.
     */
    boolean removeValue();
  }

  /**
   * Comment réagir lorsque le record pointé par le lien est supprimé
   */
  enum OnLinkedDeletion{
    /**
     * Invalide le lié du lien en le mettant à null puis sauve le record propriétaire.
     */
    invalidateLink,
    /**
     * Supprime la valeur linkValue elle même ; si la suppression est impossible, le lien est invalidé.
     */
    removeLinkValue,

    /**
     * Supprime le record principal portant le lien. Cf {@link LinkUtils#onDeleteLinkedRecord(IValueLink pLink)}
     */
    deleteLinkerRecord,
    /**
     * Aucun comportement.
     */
    noAction;
  }

  /**
   * Gives the link struct, whose defaults (slave, deletion behaviour, switch manager) apply to
   * this value.
   */
  IStructLink<IValueLink> getStruct();

  /**
   * LinkUtils.onDeleteLinkedRecord passes null here to invalidate the link.
   */
  void setLinkedId(ORID pLinkedId);

  void setLinked(IRecordStruct<? extends IValue<?>> pLinked);

  boolean setLinkKey(String pLinkKey);

  boolean setLinkProperties(IValue<?> pLinkProperties);

  boolean setBiDirectional(boolean pBiDirectional);

  /**
   * The flag only applies to the next save; the default switch manager sets it to false.
   */
  boolean setLinkedIsSlaveForNextSave(boolean pLinkedIsSlave);

  boolean setOnLinkedDeletion(OnLinkedDeletion pOnLinkedDeletion);

  <RET extends IRecordStruct<? extends IValue<?>>> RET getOrCreateLinked();

  boolean isBiDirectional();

  boolean isLinkedIsSlave();

  /**
   * Per-value behaviour on deletion of the linked record, initially taken from the struct.
   */
  OnLinkedDeletion onLinkedDeletion();

  <RET extends IValue<?>> RET getLinkProperties();

}
