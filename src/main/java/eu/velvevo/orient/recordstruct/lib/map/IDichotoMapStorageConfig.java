package eu.velvevo.orient.recordstruct.lib.map;

import eu.velvevo.orient.recordstruct.IStructList;

import java.util.Comparator;

/**
 * A definition of the Map storage when based on a dichotomy.
 */
public interface IDichotoMapStorageConfig {
  /**
   * The list structure used to store the keys.
   */
  IStructList<?> getKeysStruct();

  IStructList<?> getValuesStruct();

  Comparator<?> getKeyComparator();
}
