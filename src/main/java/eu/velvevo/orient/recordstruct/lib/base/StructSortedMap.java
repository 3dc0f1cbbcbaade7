/*
 * Describes a sorted map structure whose keys and values are IValue instances; it converts Java
 * objects or serialized data into a ValueSortedMap tied to an owner and exposes an optional key
 * comparator.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.IComparatorHandler;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.Comparator;
import java.util.Map;

/**
 * Structure d'une map triée de valeurs.
 */
public class StructSortedMap  extends StructAbstract<ValueSortedMap<IValue<?>,IValue<?>>> implements IComparatorHandler{

  /**
   * Stays null when the single-argument constructor is used, because that constructor never
   * assigns it.
   */
  protected Comparator<IValue<?>> fComparator;

  public StructSortedMap(int pCoreStructId) {
    super(pCoreStructId, -6, null);
  }

  public StructSortedMap(int pCoreStructId, Comparator<IValue<?>> pComparator) {
    super(pCoreStructId, -6, null);
    fComparator = pComparator;
  }

  @Override
  public Comparator<IValue<?>> getComparator() {
    return fComparator;
  }

  @Override
  public ValueSortedMap<IValue<?>,IValue<?>> toValue(Object pPojo, IValueOwnerAware pOwner) {
    if(pPojo == null){
      // The cast to Map selects the map-taking constructor, which is passed a null map to obtain
      // an empty sorted map.
      return new ValueSortedMap<>((Map<IValue<?>, IValue<?>>)null, pOwner);
    }else if(pPojo instanceof ValueSortedMap){
      return (ValueSortedMap<IValue<?>,IValue<?>>) ((ValueSortedMap)pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    } else if(pPojo instanceof Map<?, ?>){
      // Unchecked cast: keys and values are not verified to be IValue instances here.
      return new ValueSortedMap<>((Map<IValue<?>,IValue<?>>)pPojo, pOwner);
    }else{
      throw new ConversionException(this, pPojo);
    }
  }

  @Override
  public ValueSortedMap<IValue<?>, IValue<?>> readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueSortedMap<>(pReader, pReader.getPosition(), pLen, pOwner);
  }

}
