package eu.velvevo.orient.recordstruct.lib.bigable;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.orient.recordstruct.value.ValueBigableMapAbstract;

import java.util.Map;

/**
 * Mappe d'objet dans un stockage inline à taille limité, qui bascule seul dans un orientRecord lorsque la taille seuil est dépassée.
 * <p>La mappe peut être un orientRecord directement, sans qu'il y ait de manipulation intermédiaire.
 * <br>Le type de stockage est contrôlé tout seul.
 */
public class ValueBigableDictionary<V extends IValue<?>> extends ValueBigableMapAbstract<Map<String,V>, String, V> {

    public ValueBigableDictionary(IStruct<? extends ValueBigableDictionary<V>> pStruct, IValueOwnerAware pOwner) {
      super(pStruct, pOwner);
    }

    public ValueBigableDictionary(IStruct<? extends ValueBigableDictionary<V>> pStruct, Map pPojo, IValueOwnerAware pOwner) {
      super(pStruct, pPojo, pOwner);
    }

    protected ValueBigableDictionary(IStruct<? extends ValueBigableDictionary<V>> pStruct, StructReader pReader, int pLen, IValueOwnerAware pOwner) {
      super(pStruct, pReader, pLen, pOwner);
    }

  @Override
  protected IValue<?> createNewInlineMap(Map<?, ?> pPojo) {
    // A null pojo gives an empty inline dictionary; otherwise the inline dictionary is filled from
    // the pojo's entries.
    return pPojo != null ? new ValueDictionary<>(pPojo, this) : new ValueDictionary<V>(this);

  }
}
