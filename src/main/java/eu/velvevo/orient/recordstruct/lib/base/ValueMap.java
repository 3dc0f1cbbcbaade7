/*
 * Wraps a map whose keys and values are IValue objects, makes this map the owner of each entry,
 * and lets the map take part in copying, visiting, event dispatch, persistence and binary
 * serialization. Entries come from plain Java objects converted through StructProvider, from other
 * IValues, or from a StructReader. readFromStream decodes the entry count and then the key/value
 * pairs, and only after that starts change recording. onPersist relies on that recording to report
 * removed and replaced entries before it marks the map saved.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.StructProvider;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueMapAbstract;
import eu.velvevo.orient.utils.collection.IRecordableMap;
import eu.velvevo.orient.utils.collection.IRecordableMapEntry;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ValueMap<K extends IValue<?>,V extends IValue<?>> extends ValueMapAbstract<Map<K,V>, K, V> {
  
  public ValueMap(IValueOwnerAware pOwner) {
    super(pOwner);
  }
  
  /**
   * Each key and each non-null value is converted by the struct found for its own runtime object,
   * with this map passed as owner. Null values stay null, and a null source map leaves the
   * underlying map uncreated.
   */
  public ValueMap(Map<?,?> pValue, IValueOwnerAware pOwner) {
    super(pOwner);
    if(pValue!=null) {
      createUnderlying(pValue.size());
      for (Map.Entry<?,?> vEntry : pValue.entrySet()) {
        Object vValue = vEntry.getValue();
        fPojo.put(
          (K)StructProvider.findStruct(vEntry.getKey()).toValue(vEntry.getKey(), this), 
          vValue!=null ? (V) StructProvider.findStruct(vValue).toValue(vValue, this):null);
      }
    }  
  }

  protected ValueMap(StructReader pBuffer, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pBuffer, pPosition, pLen, pOwner) ;  
  }
  
  @Override
  public IStruct getStruct() {
    return TypesBase.MAP;
  }
  
  @Override
  public V put(K pKey, V pValue) {
    // Attaching before delegating makes this map the owner of the key and of any non-null value. A
    // null key throws here.
    pKey.attach(this);
    if(pValue!=null)pValue.attach(this);
    return super.put(pKey, pValue);
  }
  
  @SuppressWarnings("unchecked")
  public V putPojo(Object pKey, Object pValue) {
    return super.put(
        (K) StructProvider.newValue(pKey, this), 
        (V) (pValue!=null ? StructProvider.newValue(pValue, this):null));
  }
  
  @Override
  public void putAll(Map<? extends K, ? extends V> pM) {
    // Every entry is attached first, and then the whole map is handed to the superclass in one
    // call.
    for (Map.Entry<? extends K, ? extends V> vEntry : pM.entrySet()) {
      vEntry.getKey().attach(this);
      if(vEntry.getValue()!=null) {
        vEntry.getValue().attach(this);
      }
    }
    super.putAll(pM);
  }
  
  public void putAllPojo(Map<Object, Object> pMap) {
    for (Map.Entry<?,?> vEntry : pMap.entrySet()) {
      super.put(
          (K) StructProvider.newValue(vEntry.getKey(), this), 
          (V) (vEntry.getValue()!=null ? StructProvider.newValue(vEntry.getValue(), this):null));  
    }    
  }

  @SuppressWarnings({ "unchecked" })
  @Override
  public <RET extends IValue<Map<K, V>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // The source must be a ValueMap or this cast fails. Each key and non-null value is copied with
    // this map as its new owner and added through put, so existing entries here are kept alongside
    // the copies.
    ValueMap<K, V> vFrom = (ValueMap<K, V>)pFromValue;
    for (Entry<K, V> vEntry : vFrom.getUnderlying().entrySet()) {
      put((K) vEntry.getKey().copy(this,  pObjective), 
          (V) (vEntry.getValue()!=null ? vEntry.getValue().copy(this,  pObjective):null));
    }
    return (RET) this;
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Nothing is done when the map is neither dirty nor being removed itself. Otherwise the dirty
    // flag is cleared before any work.
    if(!pRemovedValue && !fDirty) return;
    if(fDirty) fDirty=false;
    if(fPojo!=null) {
      // Entries removed since recording began are reported with the removed flag set to true, for
      // both the key and any non-null value.
      Iterator<Entry<K, V>> vIt = ((IRecordableMap<K, V>)fPojo).getRemovedOriginalEntries();
      while(vIt.hasNext()) {
        Entry<K, V> vEntry = vIt.next();
        vEntry.getKey().onPersist(pStep, pRecord, true);
        IValue<?> vValue = vEntry.getValue();
        if(vValue!=null) vValue.onPersist(pStep, pRecord, true);
      }
    }
    // When the map itself is being removed, it is unmarshalled first so that every current key and
    // each entry's original value are reported as removed too.
    if(pRemovedValue) {
      unmarshall();
      Iterator<Entry<K, V>> vIt = getUnderlying().entrySet().iterator();
      while(vIt.hasNext()) {
        IRecordableMapEntry<K, V> vEntry = (IRecordableMapEntry<K, V>) vIt.next();
        vEntry.getKey().onPersist(pStep, pRecord, true);
        IValue<?> vOriginalValue = vEntry.getOriginalValue();
        if(vOriginalValue!=null) vOriginalValue.onPersist(pStep, pRecord, true);
      }
    } else if(fPojo!=null) {
      // Otherwise the live map is walked: keys and current values are persisted as kept.
      Iterator<Entry<K, V>> vIt = fPojo.entrySet().iterator();
      while(vIt.hasNext()) {
        IRecordableMapEntry<K, V> vEntry = (IRecordableMapEntry<K, V>) vIt.next();
        vEntry.getKey().onPersist(pStep, pRecord, false);
        IValue<?> vOriginalValue = vEntry.getOriginalValue();
        IValue<?> vValue = vEntry.getValue();
        
        if(vOriginalValue!=null && vOriginalValue!=vValue) { // s'il a été remplacé
          vOriginalValue.onPersist(pStep, pRecord, true);
        }
        if(vValue!=null) {
          vEntry.getValue().onPersist(pStep, pRecord, false);
        }
      }
    }
    // The saved state is marked only after all child notifications have run.
    markAsSaved();  
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    // The visitor sees the map first and descends only on gotoNext, key before value for each
    // entry. Any stopVisiting from a child ends the whole walk at once.
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if(vResult== IValueVisitor.Result.gotoNext) {
      for (Map.Entry<K, V> vEntry : getUnderlying().entrySet()) {
        if(vEntry.getKey().accept(pVisitor)==IValueVisitor.Result.stopVisiting) {
          return IValueVisitor.Result.stopVisiting;
        }
        V vValue = vEntry.getValue();  
        if(vValue!=null && vValue.accept(pVisitor)==IValueVisitor.Result.stopVisiting) {
          return IValueVisitor.Result.stopVisiting;
        }
      }
    }
    return vResult.returnResult();
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // While the map is still backed by a reader, the event is dropped unless unmarshalling is
    // forced. Otherwise every key and non-null value receives it.
    if(fReader!=null && !pForceUnmarshall) return;

    for (Map.Entry<K, V> vEntry : getUnderlying().entrySet()) {
      vEntry.getKey().onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);  
      V vValue = vEntry.getValue();  
      if(vValue!=null) {
        vValue.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      }
    }    
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen) {
    // Reads an entry count of dynamic length, then that many pairs of key and possibly-null value,
    // with this map pushed as their owner.
    int vSize = pReader.getAsIntDynLength();
    pReader.pushOwner(this);
    createUnderlying(vSize);
    for (int i = 0; i < vSize; i++) {
      fPojo.put(pReader.getAsValue(), pReader.getAsValueOrNull());
    }
    // The owner is popped before recording starts, so the decoded entries become the original
    // state rather than recorded changes.
    pReader.popOwner();
    ((IRecordableMap<K, V>)fPojo).startRecording();
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 2097151);
    // Writes in the same order that readFromStream expects: the count, then each key followed by
    // its value or a null marker.
    pWriter.addAsIntDynLength(getUnderlying().size());
    for (Map.Entry<K, V> vEntry : getUnderlying().entrySet()) {
      if(vEntry.getKey().getPojo()==null) {
        System.out.println("null!!!!");
      }
      vEntry.getKey().writeValue(pWriter);
      pWriter.addAsValueOrNull(vEntry.getValue());
    }
    pWriter.endValue(getStruct());
  }
}
