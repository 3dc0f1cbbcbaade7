/*
 * Creates ValueMap values for a core structure id from a null, an existing ValueMap or a plain Map
 * pojo, or from a stream; other pojos raise ConversionException.
 */
package eu.velvevo.orient.recordstruct.lib.map;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.Map;

public class StructMap extends StructAbstract<ValueMap> {

  public StructMap(int pCoreStructId) {
    super(pCoreStructId, -6, null);
  }

  @Override
  public ValueMap toValue(Object pPojo, IValueOwnerAware pOwner) {
    if (pPojo == null) {
      // The Map cast picks the Map constructor for a null pojo.
      return new ValueMap((Map) null, pOwner);
    } else if (pPojo instanceof ValueMap) {
      // An existing ValueMap is duplicated for the new owner rather than wrapped.
      return (ValueMap) ((ValueMap) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    } else if (pPojo instanceof Map) {
      return new ValueMap((Map) pPojo, pOwner);
    }
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueMap readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueMap(pReader, pReader.getPosition(), pLen, pOwner);
  }
}
