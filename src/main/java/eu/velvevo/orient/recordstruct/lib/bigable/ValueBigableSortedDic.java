/*
 * A sorted dictionary value keyed by String whose inline form is a ValueSortedDic, with all other
 * behaviour coming from ValueBigableMapAbstract. Each constructor only forwards its struct and
 * owner to the superclass, along with nothing, a raw Map pojo, or a StructReader with a length.
 */
package eu.velvevo.orient.recordstruct.lib.bigable;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.map.ValueSortedDic;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;
import eu.velvevo.orient.recordstruct.value.ValueBigableMapAbstract;

import java.util.Map;

public class ValueBigableSortedDic<V extends IValue<?>> extends ValueBigableMapAbstract<Map<String, V>, String, V> {

  public ValueBigableSortedDic(IStruct<? extends ValueBigableSortedDic<V>> pStruct, IValueOwnerAware pOwner) {
    super(pStruct, pOwner);
  }

  @SuppressWarnings({"rawtypes"})
  public ValueBigableSortedDic(IStruct<? extends ValueBigableSortedDic<V>> pStruct, Map pPojo, IValueOwnerAware pOwner) {
    super(pStruct, pPojo, pOwner);
  }

  protected ValueBigableSortedDic(IStruct<? extends ValueBigableSortedDic<V>> pStruct, StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    super(pStruct, pReader, pLen, pOwner);
  }

  /**
   * Builds the inline map with this value as its owner, from pPojo when one is given and empty
   * when pPojo is null.
   */
  @Override
  protected IValue<?> createNewInlineMap(Map<?, ?> pPojo) {
    return pPojo != null ? new ValueSortedDic<V>(pPojo, this) : new ValueSortedDic<V>(this);
  }

  /**
   * Returns null, so this type supplies no default struct tree.
   */
  protected StructTree getDefaultStructTree() {
    return null;
  }
}
