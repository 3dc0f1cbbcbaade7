/*
 * Holds a string-keyed map of values inside a record structure and handles its binary encoding,
 * JSON output, persistence notifications and visitor traversal. Values stored through put or
 * putAll are attached to this dictionary as their owner, and plain objects are wrapped by
 * StructProvider with this dictionary as owner. readFromStream decodes a count followed by
 * key/value pairs, then starts recording on the map so later changes are tracked. onPersist uses
 * those recorded removed and original entries to tell each value whether it was kept or dropped.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;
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
import java.util.Map.Entry;

public class ValueDictionary<V extends IValue<?>> extends ValueMapAbstract<Map<String, V>, String, V> implements IJsonisable {

   protected ValueDictionary() {}

   public ValueDictionary(IValueOwnerAware pOwner) {
      super(pOwner);
   }

   /**
    * Keys are turned into strings with toString, so an Integer key 5 becomes "5". Two keys with
    * the same string overwrite each other, and the later one wins. Each value is wrapped by the
    * struct found for its runtime type, with this dictionary as owner.
    */
   public ValueDictionary(Map<?, ?> pValue, IValueOwnerAware pOwner) {
      super(pOwner);
      createUnderlying();
      for (Entry<?, ?> vEntry : pValue.entrySet()) {
         fPojo.put(vEntry.getKey().toString(), (V) StructProvider.findStruct(vEntry.getValue()).toValue(vEntry.getValue(), this));
      }
   }

   /**
    * The serialized range goes to the base class, and readFromStream decodes the entries from it.
    */
   protected ValueDictionary(StructReader pBuffer, int pPosition, int pLen, IValueOwnerAware pOwner) {
      super(pBuffer, pPosition, pLen, pOwner);
   }

   // ---------------------------------------------------------------------------------------------
   //
   // API
   //
   // ---------------------------------------------------------------------------------------------

   @Override
   public IStruct getStruct() {
      return TypesBase.DICTIONARY;
   }

   /**
    * Gives the plain object of the stored value. It returns null both when the key is absent and
    * when it maps to null.
    */
   public Object getPojo(Object pKey) {
      V vValue = get(pKey);
      if (vValue != null) {
         return vValue.getPojo();
      }
      return null;
   }

   @Override
   public void writeJson(IJsonSerializer pJson) throws Exception {
      // Values that can serialize themselves are written as nested JSON; any other value is
      // written through its plain object.
      pJson.startObject();
      for (Entry<String, V> vEntry : getPojo().entrySet()) {
         pJson.key(vEntry.getKey());
         V vValue = vEntry.getValue();
         if (vValue != null && vValue instanceof IJsonisable) {
            ((IJsonisable) vValue).writeJson(pJson);
         } else {
            pJson.val(vValue.getPojo());
         }
      }
      pJson.endObject();
   }

   @Override
   public V put(String pKey, V pValue) {
      // The value is attached before it is stored so it knows this dictionary as its owner.
      pValue.attach(this);
      return super.put(pKey, pValue);
   }

   public V putPojo(String pKey, Object pValue) {
      // The wrapper is built with this dictionary already as owner, so it skips the attaching put
      // override and calls the base put.
      return super.put(pKey, (V) StructProvider.newValue(pValue, this));
   }

   @Override
   public void putAll(Map<? extends String, ? extends V> pM) {
      // Every incoming value is attached first, and only then is the bulk insert handed to the
      // base class.
      for (Entry<? extends String, ? extends V> vEntry : pM.entrySet()) {
         vEntry.getValue().attach(this);
      }
      super.putAll(pM);
   }

   public void putAllPojo(Map<String, Object> pMap) {
      for (Entry<String, ?> vEntry : pMap.entrySet()) {
         super.put(vEntry.getKey(), (V) StructProvider.newValue(vEntry.getValue(), this));
      }
   }

   // ---------------------------------------------------------------------------------------------
   //
   // Specific to IValue
   //
   // ---------------------------------------------------------------------------------------------


   @Override
   @SuppressWarnings("unchecked")
   public <RET extends IValue<Map<String, V>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
      // pFromValue must be a ValueDictionary or the cast throws. Each entry is copied with this
      // dictionary as the new owner and stored through put. Keys already here that the source
      // lacks are kept.
      ValueDictionary<V> vFrom = (ValueDictionary<V>) pFromValue;
      for (Entry<String, V> vEntry : vFrom.getUnderlying().entrySet()) {
         put(vEntry.getKey(), (V) vEntry.getValue().copy(this, pObjective));
      }
      return (RET) this;
   }

   @Override
   public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
      // Nothing happens unless the entries changed or this whole dictionary is being removed.
      if (pRemovedValue || fDirty) {
         if (fDirty) {
            fDirty = false;
         }

         if (fPojo != null) {
            // Entries removed since recording began are told they were removed.
            Iterator<Entry<String, V>> vIt = ((IRecordableMap) fPojo).getRemovedOriginalEntries();
            while (vIt.hasNext()) {
               Entry<String, V> vEntry = vIt.next();
               vEntry.getValue().onPersist(pStep, pRecord, true);
            }
         }

         // When the dictionary itself is removed, it is decoded first so every original value can
         // be told it was removed.
         if (pRemovedValue) {
            unmarshall();
            for (Iterator vIt = getUnderlying().entrySet().iterator(); vIt.hasNext();) {
               IRecordableMapEntry<String, IValue<?>> vEntry = (IRecordableMapEntry) vIt.next();
               IValue<?> vOriginalValue = vEntry.getOriginalValue();
               if (vOriginalValue != null) {
                  vOriginalValue.onPersist(pStep, pRecord, true);
               }
            }
         } else {
            if (fPojo != null) {
               for (Iterator vIt = fPojo.entrySet().iterator(); vIt.hasNext();) {
                  IRecordableMapEntry<String, IValue<?>> vEntry = (IRecordableMapEntry) vIt.next();
                  IValue<?> vOriginalValue = vEntry.getOriginalValue();
                  IValue<?> vValue = vEntry.getValue();
                  // For a replaced entry, the old value is told it was removed, while the current
                  // value is always told it is kept.
                  if (vOriginalValue != null && vOriginalValue != vValue) {
                     vOriginalValue.onPersist(pStep, pRecord, true);
                  }
                  vEntry.getValue().onPersist(pStep, pRecord, false);
               }
            }
         }
         // Marking as saved afterwards lets the next persist start from the current state.
         markAsSaved();
      }
   }

   @Override
   public IValueVisitor.Result accept(IValueVisitor pVisitor) {
      // Children are visited only when the visitor answers gotoNext. A stopVisiting from any child
      // ends the whole traversal at once.
      IValueVisitor.Result vResult = pVisitor.visitValue(this);
      if (vResult == IValueVisitor.Result.gotoNext) {
         for (Entry<String, V> vEntry : getUnderlying().entrySet()) {
            if (vEntry.getValue().accept(pVisitor) == IValueVisitor.Result.stopVisiting) {
               return IValueVisitor.Result.stopVisiting;
            }
         }
      }
      return vResult.returnResult();
   }

   @Override
   public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
      // While the data is still undecoded and unforced, the event is not passed on, so events
      // never trigger decoding.
      if (fReader != null && !pForceUnmarshall) return;
      for (Entry<String, V> vEntry : getUnderlying().entrySet()) {
         vEntry.getValue().onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      }
   }

   @Override
   protected void readFromStream(StructReader pReader, int pLen) {
      // The layout is a dynamic-length count, then for each entry a string key followed by a
      // value.
      int vSize = pReader.getAsIntDynLength();
      createUnderlying(vSize);
      // Pushing this dictionary as owner makes each value read belong to it.
      pReader.pushOwner(this);
      for (int i = 0; i < vSize; i++) {
         fPojo.put(pReader.getAsString(), (V) pReader.getAsValue());
      }
      // Recording starts only after loading, so the loaded entries count as originals rather than
      // as changes.
      pReader.popOwner();
      ((IRecordableMap) fPojo).startRecording();
   }

   @Override
   protected void writeToStream(IStructWriter pWriter) {
      // Writes the same layout that readFromStream expects, with each value writing its own
      // encoding after its key.
      pWriter.startValue(getStruct(), 2097151);
      pWriter.addAsIntDynLength(getUnderlying().size());
      for (Entry<String, V> vEntry : getUnderlying().entrySet()) {
         pWriter.addAsString(vEntry.getKey());
         vEntry.getValue().writeValue(pWriter);
      }
      pWriter.endValue(getStruct());
   }


}
