/*
 * Produces ValueBigableSortedDic values, sorted dictionaries whose inline form is the shared
 * TypesBase.SORTED_DICTIONARY struct. toValue converts a Java object: null and any java.util.Map
 * are wrapped, an existing sorted-dictionary value is duplicated, and any other input throws.
 * readValue leaves decoding of the StructReader to the value constructor. Every value built here
 * is tied to this struct and the supplied owner.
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

import java.util.Map;

public class StructBigableSortedDic extends StructBigableCollectionAbstract<ValueBigableSortedDic> {

  // **************************************************************
  // Pour comprendre cette classe, il faut comprendre :
  // * IStruct, ValueStruct, ValueAbstract, IStructBigable, StructBigableCollection, ValueBigableCollection, ValueList, StructList
  // **************************************************************

  /**
   * Construction d'un dictionnaire trié.
   *
   * @param pCoreStructId
   */
  public StructBigableSortedDic(int pCoreStructId) {
    // Only the core id is known, so the name passed to the base is null.
    super(pCoreStructId, null);
  }

  /**
   * Construction d'un dictionnaire trié.
   *
   * @param pExtendedId
   * @param pName
   */
  public StructBigableSortedDic(ExtendedStructId pExtendedId, String pName) {
    super(pExtendedId, pName);
  }

  /**
   * Construction d'un dictionnaire trié.
   *
   * @param pExtendedId
   * @param pName
   * @param pThresholdInline2Record
   * @param pThresholdRecord2Inline
   */
  public StructBigableSortedDic(ExtendedStructId pExtendedId, String pName, int pThresholdInline2Record, int pThresholdRecord2Inline) {
    // The thresholds are passed through to the base constructor unchanged.
    super(pExtendedId, pName, pThresholdInline2Record, pThresholdRecord2Inline);
  }

  @Override
  public ValueBigableSortedDic toValue(Object pPojo, IValueOwnerAware pOwner) {
    if (pPojo == null) {
      // The cast picks the Map constructor overload, so null gives a sorted dictionary with no
      // source entries.
      return new ValueBigableSortedDic(this, (Map<?, ?>) null, pOwner);
    }

    // An existing sorted-dictionary value is copied for duplication under pOwner; it is checked
    // before the Map case so it is never wrapped as a plain Map.
    if (pPojo instanceof ValueBigableSortedDic)
      return (ValueBigableSortedDic) ((ValueBigableSortedDic) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);

    if (pPojo instanceof Map<?, ?>) {
      return new ValueBigableSortedDic(this, (Map<?, ?>) pPojo, pOwner);
    }

    // Only null, a sorted-dictionary value or a Map can be converted; any other input raises a
    // ConversionException.
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueBigableSortedDic readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueBigableSortedDic(this, pReader, pLen, pOwner);
  }

  @Override
  public IStruct getStructInline() {
    return TypesBase.SORTED_DICTIONARY;
  }
}
