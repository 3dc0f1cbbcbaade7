/*
 * Creates ValueSet values for a core structure id from a null, an existing ValueSet or a plain Set
 * pojo, or from a stream; other pojos raise ConversionException.
 */
package eu.velvevo.orient.recordstruct.lib.map;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.Set;

public class StructSet extends StructAbstract<ValueSet> {

  public StructSet(int pCoreStructId) {
    super(pCoreStructId, -6, null);
  }

  @Override
  public ValueSet toValue(Object pPojo, IValueOwnerAware pOwner) {
    if (pPojo == null) {
      // The Set cast picks the Set constructor for a null pojo.
      return new ValueSet((Set) null, pOwner);
    } else if (pPojo instanceof ValueSet) {
      // Checked before the Set case, so an existing ValueSet is copied with forDuplicate under the
      // new owner.
      return (ValueSet) ((ValueSet) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    } else if (pPojo instanceof Set) {
      return new ValueSet((Set) pPojo, pOwner);
    }
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueSet readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueSet(pReader, pReader.getPosition(), pLen, pOwner);
  }
}
