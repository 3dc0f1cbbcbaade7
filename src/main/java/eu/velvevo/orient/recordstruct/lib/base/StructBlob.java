/*
 * Turns Java objects into ValueBlob values and builds ValueBlob values from a StructReader.
 * toValue handles four inputs: null gives an empty blob, an existing ValueBlob is duplicated for
 * the new owner, and an InputStream or an IBlob has its content written into a fresh blob.
 * Anything else raises ConversionException. The constructor registers InputStream and IBlob
 * through addBindingSuperClass, which are the same two source types toValue accepts.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.io.InputStream;

public class StructBlob extends StructAbstract<ValueBlob>{
  
  public StructBlob(int pCoreStructId) {
    super(pCoreStructId, -1, null);
    addBindingSuperClass(InputStream.class);
    addBindingSuperClass(IBlob.class);
  }
  
  @Override
  public ValueBlob toValue(Object pPojo, IValueOwnerAware pOwner) {
    if(pPojo==null) return new ValueBlob(pOwner);
    // An incoming ValueBlob is copied with CopyObjective.forDuplicate under pOwner rather than
    // being shared between owners.
    if(pPojo instanceof ValueBlob) return (ValueBlob) ((ValueBlob)pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    else if(pPojo instanceof InputStream){
      ValueBlob result = new ValueBlob(pOwner);
      // writeFrom can throw checked exceptions, so they are wrapped in TunneledException to keep
      // toValue free of a throws clause.
      try {result.writeFrom((InputStream) pPojo);
      } catch (Exception e) {throw new TunneledException(e);}
      return result;
    }
    else if(pPojo instanceof IBlob){
      ValueBlob result = new ValueBlob(pOwner);
      try {
        result.writeFrom((IBlob) pPojo, false);
      } catch (Exception e) {throw new TunneledException(e);}
      return result;
    }
    else throw new ConversionException(this, pPojo);
  }
  
  @Override
  public ValueBlob readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    // The blob is placed at the reader's current position and spans pLen bytes.
    return new ValueBlob(pReader, pReader.getPosition(), pLen, pOwner);
  }
}
