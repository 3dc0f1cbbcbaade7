package eu.velvevo.orient.recordstruct.lib.bigable;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueListRID;
import eu.velvevo.orient.recordstruct.value.ValueBigableCollectionAbstract;

import java.util.Collection;
import java.util.List;

/**
 * Remplace une liste standard de {@link ORID} dans un OrientRecord.
 * <p>La liste peut être un orientRecord directement, sans qu'il y ait de manipulation intermédiaire.
 * <br>Le type de stockage est contrôlé tout seul.
 */
public class ValueBigableListRID extends ValueBigableCollectionAbstract<List<ORID>, ORID> {

  public ValueBigableListRID(IStruct<? extends ValueBigableListRID> pStruct, IValueOwnerAware pOwner) {
    super(pStruct, pOwner);
  }

  public ValueBigableListRID(IStruct<? extends ValueBigableListRID> pStruct, List<?> pPojo, IValueOwnerAware pOwner) {
    super(pStruct, pPojo, pOwner);
  }

  protected ValueBigableListRID(IStruct<? extends ValueBigableListRID> pStruct, StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    super(pStruct, pReader, pLen, pOwner);
  }

  @Override
  protected IValue<?> createNewInlineCollection(Collection<?> pPojo) {
    // pPojo is ignored here, so the inline RID list is always created empty.
    return new ValueListRID(this);
  }
}
