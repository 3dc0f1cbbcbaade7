package eu.velvevo.orient.recordstruct.lib.bigable;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.map.ValueMap;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;
import eu.velvevo.orient.recordstruct.value.ValueBigableMapAbstract;

import java.util.Map;

/**
 * Mappe d'objet dans un stockage inline à taille limité, qui bascule seul dans un orientRecord lorsque la taille seuil est dépassée.
 * <p>La mappe peut être un orientRecord directement, sans qu'il y ait de manipulation intermédiaire.
 * <br>Le type de stockage est contrôlé tout seul.
 */
public class ValueBigableMap<K extends IValue<?>, V extends IValue<?>> extends ValueBigableMapAbstract<Map<K,V>, K, V> {

    public ValueBigableMap(IStruct<? extends ValueBigableMap<K, V>> pStruct, IValueOwnerAware pOwner) {
      super(pStruct, pOwner);
    }

    public ValueBigableMap(IStruct<? extends ValueBigableMap<K, V>> pStruct, Map pPojo, IValueOwnerAware pOwner) {
      super(pStruct, pPojo, pOwner);
    }

    protected ValueBigableMap(IStruct<? extends ValueBigableMap<K, V>> pStruct, StructReader pReader, int pLen, IValueOwnerAware pOwner) {
      super(pStruct, pReader, pLen, pOwner);
    }

  @Override
  protected IValue<?> createNewInlineMap(Map<?,?> pPojo) {
    // A null pojo gives an empty inline map; otherwise the inline map is filled from the pojo's
    // entries.
    return pPojo != null ? new ValueMap< >(pPojo, this) : new ValueMap< >(this);

  }

  protected StructTree getDefaultStructTree() {
    // Returning null means this map sets up no default tree of its own.
    return null;
  }

}
