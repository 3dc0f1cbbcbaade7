/*
 * Holds a string-keyed map of values, filled from a plain map, from a StructReader, or by put and
 * putPojo. These wrap objects into values with StructProvider or attach the given values to this
 * dictionary. The underlying map is treated as an IRecordableMap that records removals and
 * original values once loading is done. onPersist uses that record to tell removed or replaced
 * originals they were removed before current values are persisted. readFromStream and
 * writeToStream share one layout: a count, then pairs of key string and value.
 */
package eu.velvevo.orient.recordstruct.lib.map;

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
import java.util.Set;

public class ValueDictionary<V extends IValue<?>> extends ValueMapAbstract<Map<String,V>, String, V> implements IJsonisable {

   protected ValueDictionary () {
   }

   public ValueDictionary (IValueOwnerAware pOwner) {
      super(pOwner);
   }

   /**
    * pValue must not be null. Keys become strings via toString, and each value is wrapped by the
    * struct found for it, with this dictionary as owner.
    */
   public ValueDictionary (Map<?,?> pValue, IValueOwnerAware pOwner) {
      super(pOwner);
      createUnderlying();
      for(Entry entry : pValue.entrySet()){
         fPojo.put(entry.getKey().toString(), (V) StructProvider.findStruct(entry.getValue()).toValue(entry.getValue(), this));
      }
   }

   protected ValueDictionary (StructReader pBuffer, int pPosition, int pLen, IValueOwnerAware pOwner) {
      super(pBuffer, pPosition, pLen, pOwner);
   }

   @Override
   public IStruct getStruct () {
      return TypesBase.DICTIONARY;
   }

   //*************************************************//
   //               MAP IMPL METHODS             //
   //*************************************************//

   public Object getPojo (Object pKey){
      // Returns the plain object held by the stored value, or null when the key is missing or maps
      // to null.
      V vValue = get(pKey);
      if(vValue != null) return vValue.getPojo();
      return null;
   }

   //*************************************************//
   //               I JSONISABLE IMPL METHODS             //
   //*************************************************//

   @Override
   public void writeJson (IJsonSerializer pJson) throws Exception {
      pJson.startObject();
      for(Entry<String, V> vEntry : getPojo().entrySet()){
         pJson.key(vEntry.getKey());
         V vValue = vEntry.getValue();
         // Values that can write their own JSON do so; others are written as their plain object,
         // and null entries as JSON null.
         if(vValue != null && vValue instanceof IJsonisable){
            ((IJsonisable) vValue).writeJson(pJson);
         } else{
            pJson.val(vValue != null ? vValue.getPojo() : null);
         }
      }
      pJson.endObject();
   }

   //*************************************************//
   //               ITERABLE SPECIFIC METHODS             //
   //*************************************************//

   @Override
   public V put (String pKey, V pValue) {
      // The value is attached before it is stored, so pValue must not be null.
      pValue.attach(this);
      return super.put(pKey, pValue);
   }

   public V putPojo (String pKey, Object pValue) {
      // Calls super.put directly, so the attach step in put is skipped for the value created here
      // with this dictionary as owner.
      return super.put(pKey, (V) StructProvider.newValue(pValue, this));
   }

   @Override
   public void putAll (Map<? extends String, ? extends V> pM) {
      // Attaches every incoming value first, then lets the parent insert them; a null value fails
      // here before anything is inserted.
      for(Entry<? extends String, ? extends V> vEntry : pM.entrySet()){
         vEntry.getValue().attach(this);
      }
      super.putAll(pM);
   }

   public void putAllPojo(Map<String, Object> pMap){
      for(Entry<String, ?> vEntry : pMap.entrySet()){
         // Like putPojo for each entry: values are wrapped with this dictionary as owner and
         // stored without the attach step.
         super.put(vEntry.getKey(), (V) StructProvider.newValue(vEntry.getValue(), this));
      }
   }


   //*************************************************//
   //               ITERABLE IMPL METHODS             //
   //*************************************************//

   @Override
   public <RET extends IValue<Map<String,V>>> RET copyFrom (IValue<?> pFromValue, CopyObjective pObjective) {
      // Each source value is copied with this dictionary as the new owner and added by put;
      // entries here that are absent from the source are kept.
      ValueDictionary<V> vFrom = (ValueDictionary<V>) pFromValue;
      for(Entry<String, V> vEntry : vFrom.getUnderlying().entrySet()){
         put(vEntry.getKey(), (V) vEntry.getValue().copy(this, pObjective));
      }
      return (RET) this;
   }

   @Override
   public void onPersist (PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
      // Nothing to do when the dictionary is neither dirty nor being removed.
      if(!pRemovedValue && !fDirty) return;
      if(fDirty) fDirty = false;

      //cas particulier si la map a été modifiée, il faut persister les valeurs originales.
      if(fPojo != null){
         // Entries removed from the map since recording started still receive a persist step
         // flagged as removed.
         Iterator<Entry<String, V>> vIt = ((IRecordableMap<String, V>) fPojo).getRemovedOriginalEntries();
         while(vIt.hasNext()){
            Entry<String, V> vEntry = vIt.next();
            vEntry.getValue().onPersist(pStep, pRecord, true);
         }
      }

      //on fait descendre la suppression si demandée
      if(pRemovedValue){
         // Unmarshalling first makes every entry reachable; only original values are signalled as
         // removed here, not current ones.
         unmarshall();
         Iterator<IRecordableMapEntry<String, IValue<?>>> vIt = ((Map) getUnderlying()).entrySet().iterator();
         while(vIt.hasNext()){
            IRecordableMapEntry<String, IValue<?>> vEntry = vIt.next();
            IValue<?> vOriginalValue = vEntry.getOriginalValue();
            if(vOriginalValue != null){
               vOriginalValue.onPersist(pStep, pRecord, true);
            }
         }
      } else {
         if(fPojo != null){
            Iterator<IRecordableMapEntry<String, IValue<?>>> vIt = ((Map) fPojo).entrySet().iterator();
            while(vIt.hasNext()){
               IRecordableMapEntry<String, IValue<?>> vEntry = vIt.next();
               IValue<?> vOriginalValue = vEntry.getOriginalValue();
               IValue<?> vValue = vEntry.getValue();

               // When an entry was replaced, its original is told it was removed before the
               // current value gets the normal persist step; an unchanged entry gets only the
               // normal step.
               if(vOriginalValue != null && vOriginalValue != vValue){
                  vOriginalValue.onPersist(pStep, pRecord, true);
               }

               vEntry.getValue().onPersist(pStep, pRecord, false);
            }
         }
      }
      markAsSaved();
   }

   @Override
   public IValueVisitor.Result accept (IValueVisitor pVisitor) {
      IValueVisitor.Result vResult = pVisitor.visitValue(this);
      if(vResult == IValueVisitor.Result.gotoNext){
         for(Entry<String, V> vEntry : getUnderlying().entrySet()){
            if(vEntry.getValue().accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
         }
      }
      return vResult.returnResult();
   }


   @Override
   public void onEvent (String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
      // While content is still held by a reader and unmarshalling is not forced, events are not
      // passed on, which leaves the entries unread.
      if(fReader != null && !pForceUnmarshall) return;
      for(Entry<String, V> vEntry : getUnderlying().entrySet()){
         vEntry.getValue().onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      }
   }

   @Override
   protected void readFromStream (StructReader pReader, int pLen) {
      // The layout is a dynamic-length count, then that many pairs of key string and value, read
      // with this dictionary as owner. Recording starts only after the loop, so the loading puts
      // are not recorded.
      int vSize = pReader.getAsIntDynLength();
      createUnderlying(vSize);
      pReader.pushOwner(this);
      for(int i = 0; i < vSize; i++){
         fPojo.put(pReader.getAsString(), (V) pReader.getAsValue());
      }
      pReader.popOwner();
      ((IRecordableMap<?,?>) fPojo).startRecording();
   }

   @Override
   protected void writeToStream (IStructWriter pWriter) {
         // Writes the same count-then-pairs layout that readFromStream reads, with each value
         // writing its own encoding.
         pWriter.startValue(getStruct(), 0x1FFFFF);
         pWriter.addAsIntDynLength(getUnderlying().size());
         for(Entry<String, V> vEntry : getUnderlying().entrySet()){
               pWriter.addAsString(vEntry.getKey());
               vEntry.getValue().writeValue(pWriter);
         }
         pWriter.endValue(getStruct());
   }


}
