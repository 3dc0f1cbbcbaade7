/*
 * Exposes a Map whose operations delegate to the map returned by getUnderlying, calling setDirty
 * on every mutating path so that the owner learns of changes. The key, value and entry views are
 * wrapped as unmodifiable so callers cannot change the map without going through these methods.
 * The underlying map is built as a RecordableHashMap, and remove and markAsSaved cast it to
 * IRecordableMap.
 */
package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.utils.collection.IRecordableMap;
import eu.velvevo.orient.utils.collection.RecordableHashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class ValueMapAbstract<M extends Map<K, V>, K, V> extends ValueWrappedObjectLazyAbstract<M> implements Map<K, V> {

  protected ValueMapAbstract() {
    super();
  }

  protected ValueMapAbstract(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  protected ValueMapAbstract(StructReader pBuffer, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pBuffer, pPosition, pLen, pOwner);
  }

  @Override
  public void clear() {
    // Returns early on an empty map so that clearing it does not mark the value dirty.
    if (this.getUnderlying().isEmpty()) return;
    this.getUnderlying().clear();
    this.setDirty();
  }

  @Override
  public boolean containsKey(Object pKey) {
    return this.getUnderlying().containsKey(pKey);
  }

  @Override
  public boolean containsValue(Object pValue) {
    return this.getUnderlying().containsValue(pValue);
  }

  @Override
  public Set<java.util.Map.Entry<K, V>> entrySet() {
    // Unmodifiable wrapper: an entry removed through the view would skip setDirty.
    return Collections.unmodifiableSet(this.getUnderlying().entrySet());
  }

  @Override
  @SuppressWarnings("unchecked")
  public V get(Object pKey) {
    return this.getUnderlying().get(pKey);
  }

  @Override
  public boolean isEmpty() {
    return this.getUnderlying().isEmpty();
  }

  @Override
  public Set< K> keySet() {
    return Collections.unmodifiableSet(this.getUnderlying().keySet());
  }

  @Override
  public V put(K pKey, V pValue) {
    // Marks dirty before the put, even when the key already maps to an equal value.
    this.setDirty();
    return this.getUnderlying().put(pKey, pValue);
  }

  @Override
  public void putAll(Map< ? extends K,  ? extends V> pM) {
    this.setDirty();
    this.getUnderlying().putAll(pM);
  }

  @SuppressWarnings("unchecked")
  @Override
  public V remove(Object pKey) {
    // removeKeyOrNULL returns the IRecordableMap.NULL sentinel for an absent key, so a key mapped
    // to null is still counted as removed and marks dirty, while an absent key leaves the flag
    // unchanged.
    Object vOld = ((IRecordableMap<K, V>)this.getUnderlying()).removeKeyOrNULL(pKey);
    if (vOld != IRecordableMap.NULL) {
      this.setDirty();
      return (V)vOld;
    }
    return null;
  }

  @Override
  public int size() {
    return this.getUnderlying().size();
  }

  @Override
  public Collection<V> values() {
    return Collections.unmodifiableCollection(this.getUnderlying().values());
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  @Override
  public Object onOwnedValueEvent(String pEvent, IValue pOwnedValue, Object pParams) {
    // For the "removeThisValue" event, the first entry holding this exact object (identity, not
    // equals) is removed and TRUE is returned; any other event, or no match, gives null.
    if (pEvent.equals("removeThisValue")) {
      M vUnderlying = this.getUnderlying();
      Iterator<V> vIt = vUnderlying.values().iterator();
      while (vIt.hasNext()) {
        if (vIt.next() == pOwnedValue) {
          vIt.remove();
          this.setDirty();
          return Boolean.TRUE;
        }
      }
    }
    return null;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  protected void createUnderlying() {
    fPojo = (M)(Map)(new RecordableHashMap<K, V>());
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  protected void createUnderlying(int pDefaultSize) {
    // Capacity is pDefaultSize / 0.7, but never below 16; for example, 35 gives 50 and 7 gives 16.
    fPojo = (M)(Map)(new RecordableHashMap<K, V>(Math.max(16, (int)(pDefaultSize / 0.7f)), 0.75f));
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  protected void markAsSaved() {
    // The map is created lazily, so there is nothing to reset when it has not been built.
    if (fPojo != null) {
      IRecordableMap<K, V> vPojo = (IRecordableMap)fPojo;
      vPojo.resetRecording();
      vPojo.startRecording();
    }
  }

}
