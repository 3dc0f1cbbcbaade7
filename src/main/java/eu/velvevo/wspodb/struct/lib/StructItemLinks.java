/*
 * Builds ValueItemLinks values in three ways: empty for an owner, by duplicating an existing
 * ValueItemLinks for a new owner, or by reading serialized bytes.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

public class StructItemLinks extends StructAbstract<ValueItemLinks> {

  /**
   * @param pExtendedId l'id de cette structure spécifique
   */
  public StructItemLinks(ExtendedStructId pExtendedId) {
    super(pExtendedId, -6, null);
  }

  @Override
  public ValueItemLinks toValue(Object pPojo, IValueOwnerAware pOwner) {
    // Null yields an empty list owned by pOwner; any type other than ValueItemLinks throws
    // ConversionException.
    if(pPojo == null) {
      return new ValueItemLinks(pOwner);
    } else if(pPojo instanceof ValueItemLinks) {
      return (ValueItemLinks) ((ValueItemLinks) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    }
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueItemLinks readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    // Reading is delegated to the constructor, which starts at the reader's current position and
    // spans pLen bytes.
    return new ValueItemLinks(pReader, pLen, pOwner);
  }

}
