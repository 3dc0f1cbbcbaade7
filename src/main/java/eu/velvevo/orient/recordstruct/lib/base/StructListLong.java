/*
 * Builds lists of Long values. toValue, newValue and readValue each choose ValueListLongCached or
 * ValueListLong from the fCacheEntries flag. toValue gives an empty list for null, a duplicate for
 * an existing ValueListLong, and a filled list for a java.util.List. Any other input raises
 * ConversionException.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IStructList;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueList;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.List;

public class StructListLong extends StructAbstract<IValueList<Long>> implements IStructList<IValueList<Long>>{
  
  // cache
  protected boolean fCacheEntries;
  
  /**
   * There is no default for the cache mode: the caller must pick it here, and it holds for every
   * list this struct creates.
   */
  public StructListLong(int pCoreStructId, boolean pCacheEntries) {
    super(pCoreStructId, -6, null);
    fCacheEntries = pCacheEntries;
  }
  
  @Override
  public IValueList<Long> toValue(Object pPojo, IValueOwnerAware pOwner) {
    // A null source gives an empty list of the configured kind, owned by pOwner.
    if(pPojo==null) return fCacheEntries ? new ValueListLongCached(pOwner) : new ValueListLong(pOwner);
    else if(pPojo instanceof ValueListLong) return (IValueList<Long>) ((IValueList)pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    else if(pPojo instanceof List) return fCacheEntries ? new ValueListLongCached((List) pPojo,pOwner) : new ValueListLong((List) pPojo, pOwner);
    else throw new ConversionException(this, pPojo);
  }
  
  @Override
  public IValueList<Long> newValue(int pDefaultCapacity, IValueOwnerAware pOwner) {
    // pDefaultCapacity only sizes the new list; the list starts with no entries.
    return fCacheEntries ? new ValueListLongCached(pDefaultCapacity,pOwner) : new ValueListLong(pDefaultCapacity,pOwner);
  }
  
  @Override
  public IValueList<Long> readValue(StructReader pReader,int pLen, IValueOwnerAware pOwner) {
    // The same cache choice applies to lists read from a StructReader, so stored and new lists
    // behave alike.
    return fCacheEntries ? new ValueListLongCached(pReader, pLen, pOwner) : new ValueListLong(pReader, pLen, pOwner);
  }
}
