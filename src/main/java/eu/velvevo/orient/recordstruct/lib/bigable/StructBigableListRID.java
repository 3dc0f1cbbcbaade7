/*
 * Builds ValueBigableListRID values, lists whose inline form uses TypesBase.LIST_RID, from Java
 * objects or from encoded bytes. toValue sorts input into four cases: null, an existing RID list
 * value, a java.util.List, or anything else, which is rejected. readValue hands the reader and
 * length directly to the value constructor. Each result is tied to this struct and the given
 * owner.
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
 * La structure d'une grande liste de valeur RID.
 */
public class StructBigableListRID extends StructBigableCollectionAbstract<ValueBigableListRID> {

  // **************************************************************
  // Pour comprendre cette classe, il faut comprendre :
  // * IStruct, ValueStruct, ValueAbstract, IStructBigable, StructBigableCollection, ValueBigableCollection, ValueList, StructList
  // **************************************************************

  /**
   * @param pCoreStructId
   */
  public StructBigableListRID(int pCoreStructId) {
    // The core-id constructor gives the base a null name.
    super(pCoreStructId, null);
  }

  /**
   * @param pExtendedId
   * @param pName
   */
  public StructBigableListRID(ExtendedStructId pExtendedId, String pName) {
    super(pExtendedId, pName);
  }

  /**
   * @param pExtendedId
   * @param pName
   * @param pThresholdInline2Record
   * @param pThresholdRecord2Inline
   */
  public StructBigableListRID(ExtendedStructId pExtendedId, String pName, int pThresholdInline2Record, int pThresholdRecord2Inline) {
    // The two thresholds reach the base constructor as given.
    super(pExtendedId, pName, pThresholdInline2Record, pThresholdRecord2Inline);
  }

  @Override
  public ValueBigableListRID toValue(Object pPojo, IValueOwnerAware pOwner) {
    if (pPojo == null) {
      // Casting null to List forces the List overload of the constructor, which yields a list
      // value with no source elements.
      return new ValueBigableListRID(this, (List<?>) null, pOwner);
    }

    // A RID list value is duplicated for pOwner, not shared, so the result and the source have
    // separate owners.
    if (pPojo instanceof ValueBigableListRID)
      return (ValueBigableListRID) ((ValueBigableListRID) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);

    if (pPojo instanceof List<?>) {
      return new ValueBigableListRID(this, (List<?>) pPojo, pOwner);
    }

    // Input that is neither null, a RID list value nor a List ends here.
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueBigableListRID readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueBigableListRID(this, pReader, pLen, pOwner);
  }

  @Override
  public IStruct getStructInline() {
    return TypesBase.LIST_RID;
  }
}
