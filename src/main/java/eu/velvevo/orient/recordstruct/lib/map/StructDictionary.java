/*
 * Creates ValueDictionary values for a core structure id, from a null, an existing dictionary or a
 * plain Map pojo, or by reading a stream.
 */
package eu.velvevo.orient.recordstruct.lib.map;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.Map;

public class StructDictionary extends StructAbstract<ValueDictionary> {

  public StructDictionary(int pCoreStructId) {
    super(pCoreStructId, -6, null);
  }

  @Override
  public ValueDictionary toValue(Object pPojo, IValueOwnerAware pOwner) {
    if (pPojo == null) {
      return new ValueDictionary(pOwner);
    } else if (pPojo instanceof ValueDictionary) {
      return (ValueDictionary) ((ValueDictionary) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    } else if (pPojo instanceof Map) {
      return new ValueDictionary((Map) pPojo, pOwner);
    }
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueDictionary readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    // Reading starts at the reader's current position for pLen.
    return new ValueDictionary(pReader, pReader.getPosition(), pLen, pOwner);
  }
}
