/*
 * A sorted set value of IValue elements built on ValueBigableCollectionAbstract, using
 * ValueSortedSet as its inline collection. The constructors pass the struct and owner straight to
 * the superclass, along with nothing, a SortedSet pojo, or a StructReader with a length.
 */
package eu.velvevo.orient.recordstruct.lib.bigable;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.map.ValueSortedSet;
import eu.velvevo.orient.recordstruct.value.ValueBigableCollectionAbstract;
import eu.velvevo.orient.recordstruct.value.ValueCollectionAbstract;

import java.util.Collection;
import java.util.SortedSet;

public class ValueBigableSortedSet<E extends IValue<?>> extends ValueBigableCollectionAbstract<SortedSet<E>, E> {

  public ValueBigableSortedSet(IStruct<? extends ValueBigableSortedSet<E>> pStruct, IValueOwnerAware pOwner) {
    super(pStruct, pOwner);
  }

  public ValueBigableSortedSet(IStruct<? extends ValueBigableSortedSet<E>> pStruct, SortedSet<E> pPojo, IValueOwnerAware pOwner) {
    super(pStruct, pPojo, pOwner);
  }

  protected ValueBigableSortedSet(IStruct<? extends ValueBigableSortedSet<E>> pStruct, StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    super(pStruct, pReader, pLen, pOwner);
  }

  /**
   * Implements the superclass factory by returning a new ValueSortedSet created through its
   * owner-only constructor with this value as the owner.
   */
  @Override
  protected ValueCollectionAbstract<SortedSet<E>, E> createNewInlineCollection(Collection<?> pPojo) {
    return new ValueSortedSet<>(this);
  }
}
