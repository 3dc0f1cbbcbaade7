package eu.velvevo.orient.recordstruct;

/**
 * Interface need to inheritage by property struct list.
 */
public interface IStructList<T extends IValueList<?>> extends IStruct<T> {

  /** Crée une valeur vide du struct es list. */
  T newValue(int pInitialCapacity, IValueOwnerAware pOwner);
}
