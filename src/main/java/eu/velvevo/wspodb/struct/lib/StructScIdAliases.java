/*
 * Builds ValueScIdAliases values either empty for an owner or from serialized bytes; no object
 * conversion is supported.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

public class StructScIdAliases extends StructAbstract<ValueScIdAliases> {

  public StructScIdAliases(ExtendedStructId pExtendedStructId) {
    super(pExtendedStructId, -6, null);
  }

  @Override
  public ValueScIdAliases toValue(Object pPojo, IValueOwnerAware pOwner) {
    // Only null converts, giving a value bound to pOwner; any non-null object throws
    // ConversionException.
    if(pPojo == null)
      return new ValueScIdAliases(pOwner);
    else
      throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueScIdAliases readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    // The read starts at the reader's current position and spans pLen bytes.
    return new ValueScIdAliases(pReader, pReader.getPosition(), pLen, pOwner);
  }

}
