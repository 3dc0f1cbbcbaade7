/*
 * Converts record identifiers into ValueRID values. The constructor binds ORecordId as an exact
 * class and ORID as a superclass. toValue returns an incoming ValueRID unchanged and builds a new
 * one from an ORID's cluster id and position. readValue rebuilds a ValueRID from a short followed
 * by a long. pOwner is never used here.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

public class StructRID extends StructAbstract<ValueRID>{
  
  public StructRID(int pCoreStructId) {
    super(pCoreStructId, 10, null);
    addBindingClass(ORecordId.class);
    addBindingSuperClass(ORID.class);
  }
  
  @Override
  public ValueRID toValue(Object pPojo, IValueOwnerAware pOwner) {
    // A null source gives a default ValueRID with no owner.
    if(pPojo==null) return new ValueRID();
    else if(pPojo instanceof ValueRID) return (ValueRID)pPojo;
    // TODO Multi supporté pour Orientdb (ORIDMulti)?
    else if(pPojo instanceof ORID){
      ORID src = (ORID) pPojo;
      // Only the cluster id and cluster position are carried over into the new ValueRID.
      return new ValueRID(src.getClusterId(), src.getClusterPosition());
    }
    else throw new ConversionException(this, pPojo);
  }
  
  
  
  @Override
  public ValueRID readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    // Java evaluates arguments left to right, so the short is read before the long.
    return new ValueRID(pReader.getAsShort(), pReader.getAsLong());
  }
}
