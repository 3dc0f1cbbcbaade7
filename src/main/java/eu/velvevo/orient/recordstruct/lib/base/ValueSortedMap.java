/*
 * Adds the SortedMap queries to ValueMap, with entries kept in a RecordableTreeMap ordered by the
 * sorted-map struct's comparator. Range views come back as unmodifiable sorted maps, so they
 * cannot change the entries. The first-key and last-key queries delegate directly to the backing
 * map.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.map.StructSortedMap;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.utils.collection.RecordableTreeMap;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.SortedMap;

public class ValueSortedMap<K extends IValue<?>, V extends IValue<?>> extends ValueMap<K, V> implements SortedMap<K, V> {

   public ValueSortedMap(IValueOwnerAware pOwner) {
      super(pOwner);
   }

   public ValueSortedMap(Map<?, ?> pValue, IValueOwnerAware pOwner) {
      super(pValue, pOwner);
   }

   /** Construit une ValueSortedMap dont le contenu sera lu à la demande depuis le buffer (lazy unmarshalling). */
   public ValueSortedMap(StructReader pBuffer, int pPosition, int pLen, IValueOwnerAware pOwner) {
      super(pBuffer, pPosition, pLen, pOwner);
   }

   @Override
   public StructSortedMap getStruct() {
      return TypesBase.SORTED_MAP;
   }

   @Override
   public Comparator<? super K> comparator() {
      // Returns the comparator the backing tree map was built with in createUnderlying.
      return getUnderlying().comparator();
   }

   @Override
   public SortedMap<K, V> subMap(K pFromKey, K pToKey) {
      // Calling put or remove on the returned range view throws UnsupportedOperationException.
      // Bounds follow SortedMap: the from key is inclusive and the to key exclusive.
      return Collections.unmodifiableSortedMap(getUnderlying().subMap(pFromKey, pToKey));
   }

   @Override
   public SortedMap<K, V> headMap(K pToKey) {
      return Collections.unmodifiableSortedMap(getUnderlying().headMap(pToKey));
   }

   @Override
   public SortedMap<K, V> tailMap(K pFromKey) {
      return Collections.unmodifiableSortedMap(getUnderlying().tailMap(pFromKey));
   }

   @Override
   public K firstKey() {
      // On an empty map this throws NoSuchElementException, per the SortedMap contract.
      return getUnderlying().firstKey();
   }

   @Override
   public K lastKey() {
      return getUnderlying().lastKey();
   }

   // -------------------- Methodes d'impl
   @Override
   protected void createUnderlying() {
      fPojo = new RecordableTreeMap<>(getStruct().getComparator());
   }

   @Override
   protected void createUnderlying(int pDefaultSize) {
      // The size hint is ignored. Both variants build the same comparator-ordered tree map.
      fPojo = new RecordableTreeMap<>(getStruct().getComparator());
   }

   @Override
   protected SortedMap<K, V> getUnderlying() {
      // The cast relies on createUnderlying always storing a RecordableTreeMap in fPojo.
      return (SortedMap<K, V>)super.getUnderlying();
   }
}
