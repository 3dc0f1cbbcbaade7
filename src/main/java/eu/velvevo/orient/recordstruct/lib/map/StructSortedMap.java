package eu.velvevo.orient.recordstruct.lib.map;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.IComparatorHandler;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.Comparator;
import java.util.Map;

/**
 * A sorted map with a Comparator given at creation time.
 */
public class StructSortedMap extends StructAbstract<ValueSortedMap<IValue<?>, IValue<?>>> implements IComparatorHandler {
  /**
   * Stays null when the single-argument constructor is used.
   */
  protected Comparator<IValue<?>> fComparator;

  /**
   * Create the structure associated to the java class {@link ValueSortedMap} with a <i>null</i> comparator.
   */
  public StructSortedMap(int pCoreStructId) {
    // Leaves fComparator null, the same result as passing null to the other constructor.
    super(pCoreStructId, -6, null);
  }

  /**
   * Create the structure associated to the java class {@link ValueSortedMap} with the specified comparator.
   */
  public StructSortedMap(int pCoreStructId, Comparator<IValue<?>> pComparator) {
    super(pCoreStructId, -6, null);
    fComparator = pComparator;
  }

  /**
   * Get the comparator of this map.
   * <br>{@inheritDoc}
   */
  @Override
  public Comparator<IValue<?>> getComparator() {
    return fComparator;
  }

  @Override
  public ValueSortedMap<IValue<?>, IValue<?>> toValue(Object pPojo, IValueOwnerAware pOwner) {
    if (pPojo == null) {
      // The Map cast picks the constructor taking a map; null gives an empty value.
      return new ValueSortedMap((Map<?, ?>) null, pOwner);
    } else if (pPojo instanceof ValueSortedMap) {
      // ValueSortedMap is tested before Map, so an existing value is duplicated instead of
      // wrapped.
      return (ValueSortedMap) ((ValueSortedMap) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    } else if (pPojo instanceof Map) {
      return new ValueSortedMap((Map<?, ?>) pPojo, pOwner);
    }
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueSortedMap<IValue<?>,IValue<?>> readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    // The raw constructor call returns an unchecked generic value.
    return new ValueSortedMap(pReader, pReader.getPosition(), pLen, pOwner);
  }
}
