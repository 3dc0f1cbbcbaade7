/*
 * A ValueDictionary whose entries sit in a RecordableTreeMap ordered by the comparator of the
 * sorted-dictionary struct. Only the struct and the backing map differ from the parent.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.map.StructSortedDic;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.utils.collection.RecordableTreeMap;

import java.util.Map;

public class ValueSortedDic<V extends IValue<?>> extends ValueDictionary<V> {

   public ValueSortedDic(IValueOwnerAware pOwner) {
      super(pOwner);
   }

   public ValueSortedDic(Map<?, ?> pValue, IValueOwnerAware pOwner) {
      super(pValue, pOwner);
   }

   protected ValueSortedDic(StructReader pBuffer, int pPosition, int pLen, IValueOwnerAware pOwner) {
      super(pBuffer, pPosition, pLen, pOwner);
   }

   @Override
   public StructSortedDic getStruct() {
      return TypesBase.SORTED_DICTIONARY;
   }

   @Override
   protected void createUnderlying() {
      fPojo = new RecordableTreeMap<>(getStruct().getComparator());
   }

   @Override
   protected void createUnderlying(int pDefaultSize) {
      // The size hint is unused. A tree map takes no capacity, so both variants build the same
      // comparator-ordered map.
      fPojo = new RecordableTreeMap<>(getStruct().getComparator());
   }
}
