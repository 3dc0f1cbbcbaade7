package eu.velvevo.orient.recordstruct;

import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.orient.recordstruct.link.IValueRevLinks;

import java.util.Collection;

/**
 * Ce n'est pas la même chose qu'un doc Orient (pas de métadonnées dans ce format spécifique).
 * Par contre c'est plus flexible puisque on peut par exemple y imbriquer d'autres srcdocs (contrairement à une rid)
 */
public interface IRecordStruct<T extends IValue<?>> extends ORecordInternal<T>, IValueOwnerAware {

  /**
   * The struct value held by this record; getPojo and setPojo go through it.
   */
  T getValue();

  /**
   * Replaces the held value and returns a value of the same struct type.
   */
  T setValue(T pValue);

  /** shortcut to getValue().getPojo() */
  Object getPojo();

  /** Initialise l'enregistrement. Uniquement possible si celui-ci est nouveau */
  T setPojo(Object pPojo);

  <RevLinks extends IValueRevLinks<?>> RevLinks getRevLinks(IStruct<RevLinks> pStructRevLinks);

  <RevLinks extends IValueRevLinks<?>> RevLinks getOrCreateRevLinks(IStruct<RevLinks> pStructRevLinks);

  /** Retourne une copie non modifiable de tous les RevlinkStructs */
  Collection<IValueRevLinks> getAllRevLinks();

  /**
   * True when other records point at this one through rev-links.
   */
  boolean hasLinkers();

  /** Interface qui offre la possibilité d'agir en mode default sur l'état interne du record */
  public interface IRecordStructInternal {

    /**
     * Records a sub record whose changes must be saved together with this record.
     */
    void addSubRecordDirty(IValueSubRecord pSubRec);

    void addValueOnNextStepPersist(IValue<?> pValue);

    IValueVisitor.Result accept(IValueVisitor pVisitor);

    /**
     * Spreads an event through the record's values; the flags have the same meaning as in
     * IValue.onEvent.
     */
    void onEvent(String pEventId, boolean pGoDownInNotManagedValues, boolean pRespectAttachObjective, Object pArgument);
  }
}
