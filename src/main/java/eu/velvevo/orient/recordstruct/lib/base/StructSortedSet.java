/*
 * Describes a sorted set structure that turns null, an existing ValueSortedSet or any Collection
 * into a ValueSortedSet bound to an owner, or reads one from serialized data.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.IComparatorHandler;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.Collection;
import java.util.Comparator;

public class StructSortedSet extends StructAbstract<ValueSortedSet> implements IComparatorHandler{

  /**
   * Wildcard-typed ordering returned by getComparator; it is null unless passed to the
   * two-argument constructor.
   */
  protected Comparator<?> fComparator;

  public StructSortedSet(int pCoreStructId) {
    this(pCoreStructId, null);
  }

  public StructSortedSet(int pCoreStructId, Comparator<?> pComparator) {
    super(pCoreStructId, -6, null);
    fComparator = pComparator;
  }

  @Override
  public ValueSortedSet toValue(Object pPojo, IValueOwnerAware pOwner) {
    if(pPojo == null){
      return new ValueSortedSet<>(pOwner);
    }else if(pPojo instanceof ValueSortedSet){
      // An existing set is copied for the new owner with the forDuplicate objective rather than
      // reused.
      return (ValueSortedSet) ((ValueSortedSet<?>)pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    } else if(pPojo instanceof Collection<?>){
      return new ValueSortedSet<>((Collection<?>)pPojo, pOwner);
    }else{
      throw new ConversionException(this, pPojo);
    }
  }

  @Override
  public ValueSortedSet readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    // Reading starts at the reader's current position and covers pLen.
    return new ValueSortedSet<>(pReader, pReader.getPosition(), pLen, pOwner);
  }

  @Override
  public Comparator<?> getComparator() {
    return fComparator;
  }

}
