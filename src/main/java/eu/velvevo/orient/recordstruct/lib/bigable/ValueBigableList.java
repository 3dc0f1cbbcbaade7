package eu.velvevo.orient.recordstruct.lib.bigable;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.orient.recordstruct.value.ValueBigableCollectionAbstract;
import eu.velvevo.orient.recordstruct.value.ValueCollectionAbstract;

import java.util.Collection;
import java.util.List;

/**
 * Type de stockage pour une liste d'objet, l'ordre d'insertion est conservé. Ce type de liste peut stocker des listes inline, puis lorsqu'il dépasse une taille limite, passe seul
 * automatiquement en stockage par record orient.
 */
public class ValueBigableList<E extends IValue<?>> extends ValueBigableCollectionAbstract< List<E>, E > {

  public ValueBigableList(IStruct<? extends ValueBigableList<E>> pStruct, IValueOwnerAware pOwner) {
    super(pStruct, pOwner);
  }

  public ValueBigableList(IStruct<? extends ValueBigableList<E>> pStruct, List<E> pPojo, IValueOwnerAware pOwner) {
    super(pStruct, pPojo, pOwner);
  }

  protected ValueBigableList(IStruct<? extends ValueBigableList<E>> pStruct, StructReader pReader, int pLen, IValueOwnerAware pOwner) {
      super(pStruct, pReader, pLen, pOwner);
  }

  @Override
  protected ValueCollectionAbstract<List<E>, E> createNewInlineCollection(Collection<?> pPojo) {
    // pPojo is ignored here, so the inline list is always created empty.
    return new ValueList<>(this);
  }
}
