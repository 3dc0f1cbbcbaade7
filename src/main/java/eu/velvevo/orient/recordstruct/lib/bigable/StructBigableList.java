/*
 * Converts Java objects or encoded bytes into ValueBigableList values bound to this struct and a
 * given owner. toValue accepts null, an existing list value or any java.util.List, and readValue
 * decodes from a StructReader. The inline form always uses the shared TypesBase.LIST struct.
 */
package eu.velvevo.orient.recordstruct.lib.bigable;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructBigableCollectionAbstract;
import eu.velvevo.orient.recordstruct.types.TypesBase;

import java.util.List;

/**
 * La structure d'une grande liste de valeur RS.
 */
public class StructBigableList extends StructBigableCollectionAbstract<ValueBigableList<IValue<?>>> {

  // **************************************************************
  // Pour comprendre cette classe, il faut comprendre :
  // * IStruct, ValueStruct, ValueAbstract, IStructBigable, StructBigableCollection, ValueBigableCollection, ValueList, StructList
  // **************************************************************

  /**
   * @param pCoreStructId
   */
  public StructBigableList(int pCoreStructId) {
    // Only a core id is given here, so the base receives a null name.
    super(pCoreStructId, null);
  }

  /**
   * @param pExtendedId
   * @param pName
   */
  public StructBigableList(ExtendedStructId pExtendedId, String pName) {
    super(pExtendedId, pName);
  }

  /**
   * @param pExtendedId
   * @param pName
   * @param pThresholdInline2Record
   * @param pThresholdRecord2Inline
   */
  public StructBigableList(ExtendedStructId pExtendedId, String pName, int pThresholdInline2Record, int pThresholdRecord2Inline) {
    // Both thresholds are forwarded unchanged; no range check is made at this level.
    super(pExtendedId, pName, pThresholdInline2Record, pThresholdRecord2Inline);
  }

  @Override
  public ValueBigableList toValue(Object pPojo, IValueOwnerAware pOwner) {
    if (pPojo == null) {
      // The List cast selects the matching constructor overload, so null becomes a list value with
      // no source elements.
      return new ValueBigableList(this, (List<?>) null, pOwner);
    }

    // An existing list value is copied for duplication under pOwner rather than wrapped as a plain
    // List; this check comes first so that case wins.
    if (pPojo instanceof ValueBigableList<?>)
      return (ValueBigableList) ((ValueBigableList) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);

    if (pPojo instanceof List<?>) {
      return new ValueBigableList(this, (List<?>) pPojo, pOwner);
    }

    // Maps, scalars and other types cannot become a list and raise a ConversionException.
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueBigableList readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueBigableList(this, pReader, pLen, pOwner);
  }

  @Override
  public IStruct getStructInline() {
    return TypesBase.LIST;
  }
}
