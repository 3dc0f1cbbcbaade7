package eu.velvevo.orient.recordstruct.lib.bigable;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwner;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueSortedDic;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;
import eu.velvevo.orient.recordstruct.value.ValueBigableMapAbstract;
import eu.velvevo.orient.recordstruct.value.ValueMapAbstract;

import java.util.Map;

/**
 * Bigable map keyed by String whose inline form is a ValueSortedDic; only the value type is left
 * generic.
 */
public class ValueBigableSortedDic<V extends IValue<?>> extends ValueBigableMapAbstract<Map<String, V>, String, V> {

  public ValueBigableSortedDic(IStruct<? extends ValueBigableSortedDic<V>> pStruct, IValueOwner pOwner) {
    super(pStruct, pOwner);
  }

  @SuppressWarnings({"rawtypes"})
  public ValueBigableSortedDic(IStruct<? extends ValueBigableSortedDic<V>> pStruct, Map pPojo, IValueOwner pOwner) {
    super(pStruct, pPojo, pOwner);
  }

  protected ValueBigableSortedDic(IStruct<? extends ValueBigableSortedDic<V>> pStruct, StructReader pReader, int pLen, IValueOwner pOwner) {
    super(pStruct, pReader, pLen, pOwner);
  }

  @Override
  protected ValueMapAbstract<Map<String, V>, String, V> createNewInlineMap(Map<?, ?> pPojo) {
    // A non-null pojo goes to the ValueSortedDic pojo constructor; null selects the constructor
    // that takes only the owner.
    return pPojo != null ? new ValueSortedDic<V>(pPojo, this) : new ValueSortedDic<V>(this);
  }

  @Override
  protected StructTree getDefaultStructTree() {
    // No default StructTree is supplied for this type.
    return null;
  }
}
