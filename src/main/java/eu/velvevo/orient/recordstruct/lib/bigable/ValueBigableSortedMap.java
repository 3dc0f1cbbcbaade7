/*
 * A sorted map value with IValue keys and values whose inline form is a ValueSortedMap, with
 * storage and reading coming from ValueBigableMapAbstract. The constructors forward to the
 * superclass to build from nothing, from a raw Map pojo, or from a StructReader with a length.
 */
package eu.velvevo.orient.recordstruct.lib.bigable;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.map.ValueSortedMap;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;
import eu.velvevo.orient.recordstruct.value.ValueBigableMapAbstract;

import java.util.Map;
import java.util.SortedMap;

public class ValueBigableSortedMap<K extends IValue<?>, V extends IValue<?>> extends ValueBigableMapAbstract<SortedMap<K, V>, K, V> {

  /**
   * This no-argument form relies on the superclass's no-argument constructor, so no struct or
   * owner is passed here.
   */
  public ValueBigableSortedMap() {
  }

  public ValueBigableSortedMap(IStruct<? extends ValueBigableSortedMap<K, V>> pStruct, IValueOwnerAware pOwner) {
    super(pStruct, pOwner);
  }

  @SuppressWarnings({"rawtypes"})
  public ValueBigableSortedMap(IStruct<? extends ValueBigableSortedMap<K, V>> pStruct, Map pPojo, IValueOwnerAware pOwner) {
    super(pStruct, pPojo, pOwner);
  }

  protected ValueBigableSortedMap(IStruct<? extends ValueBigableSortedMap<K, V>> pStruct, StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    super(pStruct, pReader, pLen, pOwner);
  }

  /**
   * Creates the inline map with this value as its owner, built from pPojo when given and empty
   * when pPojo is null.
   */
  @Override
  protected IValue<?> createNewInlineMap(Map<?, ?> pPojo) {
    return pPojo != null ? new ValueSortedMap<K, V>(pPojo, this) : new ValueSortedMap<K, V>(this);
  }

  /**
   * Returns null, so this type supplies no default struct tree.
   */
  protected StructTree getDefaultStructTree() {
    return null;
  }
}
