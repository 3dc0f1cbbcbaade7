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
 * Builds ValueSortedDic values and exposes the String key comparator through IComparatorHandler.
 */
public class StructSortedDic extends StructAbstract<ValueSortedDic> implements IComparatorHandler {
  protected Comparator<String> fComparator;

  /**
   * Create the structure associated to the java class {@link ValueSortedDic} with a <i>null</i> comparator of String keys.
   */
  public StructSortedDic(int pCoreStructId) {
    // Without a comparator getComparator returns null, and callers must handle that.
    this(pCoreStructId, null);
  }

  /**
   * Create the structure associated to the java class {@link ValueSortedDic} with the specified comparator of String keys.
   */
  public StructSortedDic(int pCoreStructId, Comparator<String> pComparator) {
    super(pCoreStructId, -6, null);
    fComparator = pComparator;
  }

  @Override
  public ValueSortedDic toValue(Object pPojo, IValueOwnerAware pOwner) {
    if (pPojo == null) {
      return new ValueSortedDic(pOwner);
    } else if (pPojo instanceof ValueSortedDic) {
      // ValueSortedDic is tested before Map, so an existing value is duplicated instead of
      // wrapped.
      return (ValueSortedDic) ((ValueSortedDic) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    } else if (pPojo instanceof Map) {
      return new ValueSortedDic((Map) pPojo, pOwner);
    }
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueSortedDic readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    // Unlike toValue, no comparator is passed to the value here.
    return new ValueSortedDic(pReader, pReader.getPosition(), pLen, pOwner);
  }

  @Override
  public Comparator<String> getComparator() {
    return fComparator;
  }
}
