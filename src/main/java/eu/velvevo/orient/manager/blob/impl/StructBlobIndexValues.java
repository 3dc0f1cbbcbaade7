/*
 * Converts incoming objects into ValueBlobIndexValues lists, each attached to the owner passed in.
 * toValue accepts null, an existing ValueBlobIndexValues or any List. newValue preallocates a list
 * by capacity, and readValue builds one from the reader's current position and a given length.
 */
package eu.velvevo.orient.manager.blob.impl;

import eu.velvevo.orient.recordstruct.IStructList;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.List;

/**
 * Sérialisation des sous arbres d'une clé.
 */
public class StructBlobIndexValues extends StructAbstract<ValueBlobIndexValues> implements IStructList<ValueBlobIndexValues> {

  protected boolean fCacheEntries;

  public StructBlobIndexValues(int pCoreStructId) {
    super(pCoreStructId, -6, null);
  }

  /** {@inheritDoc} */
  @Override
  public ValueBlobIndexValues toValue(Object pPojo, IValueOwnerAware pOwner) {
    if (pPojo == null) {
      return new ValueBlobIndexValues(pOwner);
    } else if (pPojo instanceof ValueBlobIndexValues) {
      // An existing value is not returned as is; it is copied for pOwner with the forDuplicate
      // objective.
      return (ValueBlobIndexValues) ((ValueBlobIndexValues) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    } else if (pPojo instanceof List) {
      return new ValueBlobIndexValues((List<?>) pPojo, pOwner);
    } else {
      // Any other type, for example a String or a Map, is rejected with ConversionException.
      throw new ConversionException(this, pPojo);
    }
  }

  /** {@inheritDoc} */
  @Override
  public ValueBlobIndexValues newValue(int pCapacity, IValueOwnerAware pOwner) {
    return new ValueBlobIndexValues(pCapacity, pOwner);
  }

  /** {@inheritDoc} */
  @Override
  public ValueBlobIndexValues readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    // The reader's current position is taken before construction and passed with pLen, so the
    // value knows where its encoded form starts.
    return new ValueBlobIndexValues(pReader, pReader.getPosition(), pLen, pOwner);
  }
}
