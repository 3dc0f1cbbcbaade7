/*
 * Maps every input, and every stream read, to the single shared ValueNull.NULL instance.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

public class StructNull extends StructAbstract<ValueNull>{

  public StructNull(int pCoreStructId) {
    super(pCoreStructId, 0, null);
  }

  @Override
  public ValueNull toValue(Object pPojo,IValueOwnerAware pOwner) {
    // Any input, including a non-null object, yields the shared ValueNull.NULL.
    return ValueNull.NULL;
  }

  @Override
  public ValueNull readValue(StructReader pReader,int pLen,IValueOwnerAware pOwner) {
    // Reads nothing from the stream.
    return ValueNull.NULL;
  }

}
