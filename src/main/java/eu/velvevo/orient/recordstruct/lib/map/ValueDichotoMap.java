/*
 * Keeps a sorted map as two parallel value lists: keys in comparator order, and values at the
 * matching indexes. Lookup, insert and removal all find the slot with a binary search over the
 * keys. The lists are created lazily by ensureListsExist from the storage config's key and value
 * structs, or are read from a StructReader, and the read methods treat missing lists as an empty
 * map. The key and entry views share one EntryIterator, which is also the entry that next returns.
 * Persistence, visiting, events and serialization are passed to the key list and then the value
 * list.
 */
package eu.velvevo.orient.recordstruct.lib.map;

import eu.velvevo.commons.util.lang.MutableInt;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueList;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.StructProvider;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.orient.utils.collection.IModificationFlag;
import eu.velvevo.orient.utils.collection.IRecordableMap;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;

public class ValueDichotoMap<K,V> extends ValueUpdatableAbstract<Map<K,V>> implements SortedMap<K,V>, IModificationFlag{

   protected StructDichotoMap fStruct;
   /**
    * Sorted keys, null until the first write or read. This list always has the same length as
    * fValues, so index i in one matches index i in the other.
    */
   protected IValueList<K> fKeys;
   protected IValueList<V> fValues;
   protected KeySet fKeySet;
   protected EntrySet fEntrySet;
   /**
    * Exposed through getModificationFlag; each EntryIterator takes a snapshot of it when created
    * and compares against it in check.
    */
   protected MutableInt fModCount = new MutableInt();

   /**
    * View over the keys that iterates with an EntryIterator and forwards contains and remove to
    * the enclosing map.
    */
   public class KeySet extends AbstractSet<K> implements Set<K> {
      @Override
      public Iterator<K> iterator () {
         final EntryIterator vIt = new EntryIterator();
         return new Iterator<K>() {
            @Override
            public boolean hasNext () {
               return vIt.hasNext();
            }

            @Override
            public K next () {
               return vIt.next().getKey();
            }

            @Override
            public void remove () {
               vIt.remove();
            }
         };
      }

      @Override
      public int size () {
         return fKeys == null ? 0 : fKeys.size();
      }

      @Override
      public boolean contains (Object pO) {
         return ValueDichotoMap.this.containsKey(pO);
      }

      @Override
      public boolean remove (Object pO) {
         // removeKeyOrNULL returns the NULL marker only when no key matched, so removing an entry
         // whose value is null still reports true.
         return ValueDichotoMap.this.removeKeyOrNULL(pO) != IRecordableMap.NULL;
      }
   }

   public class EntrySet extends AbstractSet<Entry<K,V>> implements Set<Entry<K,V>>{
      @Override
      public Iterator<Entry<K,V>> iterator () {
         return new EntryIterator();
      }

      @Override
      public int size () {
         return fKeys == null ? 0 : fKeys.size();
      }

   }

   /**
    * Cursor that is also the current Entry: next returns this same object, so an entry a caller
    * kept from earlier shows the key and value at the cursor's latest index.
    */
   public class EntryIterator implements Iterator<Entry<K,V>>, Entry<K,V>{
      protected int fIdx;
      protected int fExpectedModCount;

      public EntryIterator() {
         fExpectedModCount = fModCount.intValue();
         // Starts before the first slot; hasNext compares against size()-1, so with 3 entries the
         // cursor visits indexes 0, 1 and 2.
         fIdx = -1;
      }

      @Override
      public boolean hasNext () {
         return fIdx < size() - 1;
      }

      @Override
      public Entry<K,V> next () {
         fIdx++;
         check();
         return this;
      }

      @Override
      public void remove () {
         removeKeyOrNULL(getKey());
         // Removal shifts later entries down one slot, so stepping back makes the next call to
         // next land on the entry that followed the removed one.
         fIdx--;
      }

      @Override
      public K getKey () {
         return fKeys.get(fIdx);
      }

      @Override
      public V getValue () {
         return fValues.get(fIdx);
      }

      @Override
      public V setValue (V pValue) {
         // Goes through put, so the slot is found by binary search and the map is marked dirty.
         return ValueDichotoMap.this.put(getKey(), pValue);
      }

      /**
       * Runs after next has advanced the index, so it validates the slot about to be read.
       */
      protected void check(){
         if(fIdx >= size()) throw new NoSuchElementException();
         if(fModCount.intValue() != fExpectedModCount) throw new ConcurrentModificationException();
      }
   }

   public ValueDichotoMap(StructDichotoMap pStruct, IValueOwnerAware pOwner){
      super(pOwner);
      fStruct = pStruct;
   }

   /**
    * Each key and each non-null value is converted by the struct found for its runtime type, with
    * this map as owner, then inserted in sorted position by put.
    */
   public ValueDichotoMap(Map<?, ?> pValue, StructDichotoMap pStruct, IValueOwnerAware pOwner){
      super(pOwner);
      fStruct = pStruct;
      if(pValue != null) {
         for(Map.Entry<?, ?> vEntry : pValue.entrySet()){
            Object vValue = vEntry.getValue();
            put((K) StructProvider.findStruct(vEntry.getKey()).toValue(vEntry.getKey(), this), (V) (vValue != null ? StructProvider.findStruct(vValue).toValue(vValue, this) : null));
         }
      }
   }

   /**
    * Reads the two lists in the order writeValue writes them, keys then values, while this map is
    * the reader's current owner.
    */
   public ValueDichotoMap(StructReader pReader, int pLen, StructDichotoMap pStruct, IValueOwnerAware pOwner){
      super(pOwner);
      fStruct = pStruct;
      pReader.pushOwner(this);
      fKeys = (IValueList<K>) pReader.getAsValueOrNull();
      fValues = (IValueList<V>) pReader.getAsValueOrNull();
      pReader.popOwner();
   }

   @Override
   public IStruct getStruct () {
      return fStruct;
   }

   @Override
   public int size () {
      return fKeys == null ? 0 : fKeys.size();
   }

   @Override
   public boolean isEmpty () {
      return fKeys == null ? true : fKeys.isEmpty();
   }

   @Override
   public boolean containsKey (Object pKey) {
      return fKeys == null ? false : fKeys.contains(pKey);
   }

   @Override
   public boolean containsValue (Object pValue) {
      return fValues == null ? false : fValues.contains(pValue);
   }

   @Override
   public V get (Object pKey) {
      if(fKeys != null){
         // The binary search relies on fKeys staying sorted by the configured comparator, which
         // put maintains; a non-negative result is the matching index.
         int vIdx = Collections.binarySearch(fKeys, (K) pKey, (Comparator<? super K>) getConfig().getKeyComparator());
         if(vIdx >= 0) return fValues.get(vIdx);
      }
      return null;
   }

   @Override
   public V put (K pKey, V pValue) {
      ensureListsExist(12);
      int vIdx = Collections.binarySearch(fKeys, pKey, (Comparator<? super K>) getConfig().getKeyComparator());
      if(vIdx >= 0){
         V vOld = fValues.get(vIdx);
         fValues.set(vIdx, pValue);
         setDirty();
         return vOld;
      } else{
         // On a miss the search returns -(insertion point)-1, so -vIdx-1 recovers the insertion
         // point. Example: keys [a,c] and search b gives -2, so insertion is at 1, and both lists
         // take the new item at index 1 and stay aligned.
         fKeys.add(-vIdx - 1, pKey);
         fValues.add(-vIdx - 1, pValue);
         setDirty();
         return null;
      }
   }

   @Override
   public V remove (Object pKey) {
      if(fKeys != null){
         int vIdx = Collections.binarySearch(fKeys, (K) pKey, (Comparator<? super K>) getConfig().getKeyComparator());
         if(vIdx >= 0){
            V vOld = fValues.get(vIdx);
            fKeys.remove(vIdx);
            fValues.remove(vIdx);
            setDirty();
            return vOld;
         }
      }
      return null;
   }

   /**
    * Works like remove, but returns IRecordableMap.NULL when nothing was removed, so callers can
    * tell a missing key from a stored null value.
    */
   public Object removeKeyOrNULL (Object pKey) {
      if(fKeys == null) return IRecordableMap.NULL;
      int vIdx = Collections.binarySearch(fKeys, (K) pKey, (Comparator<? super K>) getConfig().getKeyComparator());
      if(vIdx >= 0){
         V vOld = fValues.get(vIdx);
         fKeys.remove(vIdx);
         fValues.remove(vIdx);
         setDirty();
         return vOld;
      }
      return IRecordableMap.NULL;
   }


   @Override
   public void putAll (Map<? extends K, ? extends V> pM) {
      // Sizes new lists for the incoming entries plus 12. Each entry still goes through put, so
      // keys the comparator finds equal overwrite earlier values.
      ensureListsExist(pM.size() + 12);
      for(java.util.Map.Entry<? extends K, ? extends V> vEntry : pM.entrySet()){
         put(vEntry.getKey(), vEntry.getValue());
      }
   }

   @Override
   public void clear () {
      // Returning early on an empty or never-created map avoids marking it dirty when nothing
      // changes.
      if(fKeys == null || fKeys.isEmpty()) return;
      fKeys.clear();
      fValues.clear();
      setDirty();
   }

   @Override
   public Set<K> keySet () {
      if(fKeySet == null) fKeySet = new KeySet();
      return fKeySet;
   }

   @Override
   public Collection<V> values () {
      // Returns a read-only view of the values list, or an empty list if the lists were never
      // created.
      return fKeys == null ? Collections.emptyList() : Collections.unmodifiableCollection(fValues);
   }

   @Override
   public Set<Entry<K,V>> entrySet () {
      if(fEntrySet == null) fEntrySet = new EntrySet();
      return fEntrySet;
   }

   @Override
   public Comparator<? super K> comparator () {
      return (Comparator<? super K>) getConfig().getKeyComparator();
   }

   /**
    * Range views are not supported: subMap, headMap and tailMap always throw ScException.
    */
   @Override
   public SortedMap<K,V> subMap (K pFromKey, K pToKey) {
      throw new ScException("Not implemented.");
   }

   @Override
   public SortedMap<K,V> headMap (K pToKey) {
      throw new ScException("Not implemented.");
   }

   @Override
   public SortedMap<K,V> tailMap (K pFromKey) {
      throw new ScException("Not implemented.");
   }

   @Override
   public K firstKey () {
      // Returns null instead of throwing on an empty map; lastKey does the same.
      if(fKeys == null || fKeys.isEmpty()) return null;
      return fKeys.get(0);
   }

   @Override
   public K lastKey () {
      if(fKeys == null || fKeys.isEmpty()) return null;
      return fKeys.get(fKeys.size() - 1);
   }

   @Override
   public Object getModificationFlag () {
      return fModCount;
   }

   //*************************************************//
   //                    UTILS                        //
   //*************************************************//

   protected IDichotoMapStorageConfig getConfig () {
      return fStruct.getDichotoMapConfig();
   }

   /**
    * Both lists are created together, so checking fKeys alone also covers fValues.
    */
   protected void ensureListsExist(int pDefaultSize){
      if(fKeys == null){
         fKeys = (IValueList<K>) getConfig().getKeysStruct().newValue(pDefaultSize, this);
         fValues = (IValueList<V>) getConfig().getValuesStruct().newValue(pDefaultSize, this);
      }
   }

   //*************************************************//
   //               ITERABLE IMPL METHODS             //
   //*************************************************//

   @Override
   public <RET extends IValue<Map<K,V>>> RET copyFrom (IValue<?> pFromValue, CopyObjective pObjective) {
      // The source must be a ValueDichotoMap. An empty source clears this map; otherwise each list
      // copies its counterpart's contents with the same objective.
      ValueDichotoMap<K,V> vFrom = (ValueDichotoMap<K,V>) pFromValue;
      if(vFrom.isEmpty()){
         clear();
      } else{
         ensureListsExist(vFrom.size() + 12);
         fKeys.copyFrom(vFrom.fKeys, pObjective);
         fValues.copyFrom(vFrom.fValues, pObjective);
      }
      return (RET) this;
   }


   @Override
   public void onPersist (PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
      // Only a dirty map forwards the persist step, and it clears the flag first. A clean map does
      // not reach its lists even when pRemovedValue is true.
      if(fDirty){
         fDirty = false;
         if(fKeys != null) fKeys.onPersist(pStep, pRecord, pRemovedValue);
         if(fValues != null) fValues.onPersist(pStep, pRecord, pRemovedValue);
      }
   }


   @Override
   public IValueVisitor.Result accept (IValueVisitor pVisitor) {
      // The map itself is visited first. The lists are entered only on gotoNext, and stopVisiting
      // from either list ends the walk at once.
      IValueVisitor.Result vResult = pVisitor.visitValue(this);
      if(vResult == IValueVisitor.Result.gotoNext){
         if(fKeys != null && fKeys.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
         if(fValues != null && fValues.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      }
      return vResult.returnResult();
   }


   @Override
   public void onEvent (String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
      if(fKeys != null) fKeys.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      if(fValues != null) fValues.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
   }


   @Override
   public void writeValue (IStructWriter pWriter) {
      // The body is the keys list followed by the values list, each possibly null, matching what
      // the reader constructor expects.
      pWriter.startValue(getStruct(), 0x1FFFFF);
      pWriter.addAsValueOrNull(fKeys);
      pWriter.addAsValueOrNull(fValues);
      pWriter.endValue(getStruct());
   }

}
