/*
 * Creates ValueListString values through three entry points. toValue gives an empty list for null,
 * a duplicate for an existing ValueListString, and a list filled from a java.util.List. newValue
 * gives an empty list with an initial capacity, and readValue gives a list read from storage. Only
 * ValueListString is ever built.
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

public class StructListString extends StructAbstract<IValueList<String>> implements IStructList<IValueList<String>>{
  
  // cache
  protected boolean fCacheEntries;
  
  public StructListString(int pCoreStructId) {
    super(pCoreStructId, -6, null);
  }
  
  @Override
  public IValueList<String> toValue(Object pPojo, IValueOwnerAware pOwner) {
    // A null source gives an empty list owned by pOwner; other inputs that are not lists raise
    // ConversionException.
    if(pPojo==null) return new ValueListString(pOwner);
    else if(pPojo instanceof ValueListString) return (IValueList<String>) ((IValueList)pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    else if(pPojo instanceof List) return new ValueListString((List) pPojo, pOwner);
    else throw new ConversionException(this, pPojo);
  }
  
  @Override
  public IValueList<String> newValue(int pDefaultCapacity, IValueOwnerAware pOwner) {
    // pDefaultCapacity only sizes the new list; it holds no entries yet.
    return new ValueListString(pDefaultCapacity,pOwner);
  }
  
  @Override
  public IValueList<String> readValue(StructReader pReader,int pLen, IValueOwnerAware pOwner) {
    // Unlike StructListLong and StructListRID, the reader's current position is passed along with
    // pLen, as StructList does.
    return new ValueListString(pReader, pReader.getPosition(),pLen, pOwner);
  }
}
