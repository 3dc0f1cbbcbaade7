package eu.velvevo.orient.recordstruct.lib.map;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.IComparatorHandler;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.Collection;
import java.util.Comparator;

/**
 * A sorted set with a Comparator given at creation time.
 */
public class StructSortedSet extends StructAbstract<ValueSortedSet> implements IComparatorHandler {
  /**
   * Null unless given to the two-argument constructor.
   */
  protected Comparator<?> fComparator;

  /**
   * Create the structure associated to the java class {@link ValueSortedSet} with a <i>null</i> comparator.
   */
  public StructSortedSet(int pCoreStructId) {
    // Delegates with a null comparator.
    this(pCoreStructId, null);
  }

  /**
   * Create the structure associated to the java class {@link ValueSortedSet} with the specified comparator.
   */
  public StructSortedSet(int pCoreStructId, Comparator<?> pComparator) {
    super(pCoreStructId, -6, null);
    fComparator = pComparator;
  }

  @Override
  public ValueSortedSet toValue(Object pPojo, IValueOwnerAware pOwner) {
    if (pPojo == null) {
      return new ValueSortedSet(pOwner);
    } else if (pPojo instanceof ValueSortedSet) {
      // An existing ValueSortedSet is duplicated; it is tested before Collection.
      return (ValueSortedSet) ((ValueSortedSet) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    } else if (pPojo instanceof Collection) {
      // Any Collection is accepted, not only Sets; its elements are cast to IValue without
      // checking.
      return new ValueSortedSet((Collection<IValue<?>>) pPojo, pOwner);
    }
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueSortedSet readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueSortedSet(pReader, pReader.getPosition(), pLen, pOwner);
  }

  @Override
  public Comparator<?> getComparator() {
    return fComparator;
  }
}
