/*
 * Converts objects into ValueSubRecord values. null gives an empty value, an existing
 * ValueSubRecord is duplicated for the new owner, and an ORID is wrapped. Any other input raises
 * ConversionException.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

public class StructSubRecord extends StructAbstract<ValueSubRecord> {
  
  public StructSubRecord(int pCoreStructId) {
    super(pCoreStructId, 11, null);
  }
  
  @Override
  public ValueSubRecord toValue(Object pPojo, IValueOwnerAware pOwner) {
    if(pPojo==null) return new ValueSubRecord(pOwner);
    else if(pPojo instanceof ValueSubRecord) return (ValueSubRecord) ((ValueSubRecord)pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    else if(pPojo instanceof ORID) return new ValueSubRecord((ORID)pPojo, pOwner);
    else throw new ConversionException(this, pPojo);
  }
  
  @Override
  public ValueSubRecord readValue(StructReader pReader,int pLen, IValueOwnerAware pOwner) {
    // getAsValue's result is cast to ValueRID, so any other value type at this point fails with
    // ClassCastException; pLen is not used.
    return new ValueSubRecord((ValueRID)pReader.getAsValue(), pOwner);
  }
  
}
