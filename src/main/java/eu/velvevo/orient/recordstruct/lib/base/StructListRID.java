/*
 * Creates ValueListRID values. null gives an empty list, an existing ValueListRID is duplicated
 * for the new owner, a java.util.List is converted, and a StructReader with a length is read.
 * There is a single value class, so no cache choice is made here.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IStructList;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.List;

public class StructListRID extends StructAbstract<ValueListRID> implements IStructList<ValueListRID>{
  
  public StructListRID(int pCoreStructId) {
    super(pCoreStructId, -6, null);
  }
  
  @Override
  public ValueListRID toValue(Object pPojo, IValueOwnerAware pOwner) {
    // A null source gives an empty list owned by pOwner.
    if(pPojo==null) return new ValueListRID(pOwner);
    else if(pPojo instanceof ValueListRID) return (ValueListRID) ((ValueListRID)pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    else if(pPojo instanceof List) return new ValueListRID((List) pPojo, pOwner);
    else throw new ConversionException(this, pPojo);
  }
  
  @Override
  public ValueListRID newValue(int pDefaultCapacity, IValueOwnerAware pOwner) {
    // The capacity only sizes the new list; it starts empty.
    return new ValueListRID(pDefaultCapacity, pOwner);
  }
  
  @Override
  public ValueListRID readValue(StructReader pReader,int pLen, IValueOwnerAware pOwner) {
    // The reader and pLen are passed without the reader's position, as StructListLong also does.
    return new ValueListRID(pReader, pLen, pOwner);
  }
}
