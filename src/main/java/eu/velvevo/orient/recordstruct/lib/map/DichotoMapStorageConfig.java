/*
 * Holds the three settings of a map stored by dichotomy: the list structure for keys, the list
 * structure for values and the key comparator; setters fill them and the interface getters return
 * them.
 */
package eu.velvevo.orient.recordstruct.lib.map;

import eu.velvevo.orient.recordstruct.IStructList;

import java.util.Comparator;

public class DichotoMapStorageConfig implements IDichotoMapStorageConfig {

  protected IStructList<?> fKeysStruct;
  protected IStructList<?> fValuesStruct;
  protected Comparator<?> fKeyComparator;

  @Override
  public IStructList<?> getKeysStruct() {
    return fKeysStruct;
  }

  @Override
  public IStructList<?> getValuesStruct() {
    return fValuesStruct;
  }

  @Override
  public Comparator<?> getKeyComparator() {
    return fKeyComparator;
  }

  /**
   * Returns this, cast to the type the caller expects, so calls can be chained on a subclass.
   */
  public <RET extends DichotoMapStorageConfig> RET setKeysStruct(IStructList<?> pKeysStruct) {
    fKeysStruct = pKeysStruct;
    return (RET) this;
  }

  public <RET extends DichotoMapStorageConfig> RET setValuesStruct(IStructList<?> pValuesStruct) {
    fValuesStruct = pValuesStruct;
    return (RET) this;
  }

  public <RET extends DichotoMapStorageConfig> RET setKeyComparator(Comparator<?> pKeyComparator) {
    fKeyComparator = pKeyComparator;
    return (RET) this;
  }
}
