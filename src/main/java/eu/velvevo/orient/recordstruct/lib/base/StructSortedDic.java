/*
 * Describes a sorted string dictionary structure: toValue turns a Java object into a
 * ValueSortedDic bound to an owner, readValue builds one from serialized data, and getComparator
 * exposes the optional key ordering.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.IComparatorHandler;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.Comparator;
import java.util.Map;

/**
 * Structure d'un dictionnaire trié de chaines.
 */
public class StructSortedDic extends StructAbstract<ValueSortedDic> implements IComparatorHandler {

  /**
   * Key ordering handed out by getComparator; it is null when the single-argument constructor is
   * used.
   */
  protected Comparator<String> fComparator;

  public StructSortedDic(int pCoreStructId) {
    this(pCoreStructId, null);
  }

  public StructSortedDic(int pCoreStructId, Comparator<String> pComparator) {
    super(pCoreStructId, -6, null);
    fComparator = pComparator;
  }

  @Override
  public ValueSortedDic toValue(Object pPojo, IValueOwnerAware pOwner) {
    // Null yields an empty dictionary, an existing dictionary is copied for the new owner, any Map
    // is wrapped with an unchecked String-key cast, and anything else raises ConversionException.
    if(pPojo == null){
      return new ValueSortedDic<>(pOwner);
    }else if(pPojo instanceof ValueSortedDic){
      return (ValueSortedDic) ((ValueSortedDic<?>)pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    } else if(pPojo instanceof Map<?, ?>){
      return new ValueSortedDic<>((Map<String,?>)pPojo, pOwner);
    }else{
      throw new ConversionException(this, pPojo);
    }
  }

  @Override
  public ValueSortedDic readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueSortedDic<>(pReader, pReader.getPosition(), pLen, pOwner);
  }

  @Override
  public Comparator<String> getComparator() {
    return fComparator;
  }
}
