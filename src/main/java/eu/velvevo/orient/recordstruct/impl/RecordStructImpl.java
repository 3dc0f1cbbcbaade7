/*
 * An OrientDB record whose bytes hold one structured value, then a dynamic-length count, then that
 * many reverse-link lists. StructReader decodes each part lazily on first access. toStream
 * re-encodes both parts with a StructWriter borrowed from a shared pool. unmarshall decodes
 * whatever is still missing before the record turns dirty, so a rewrite keeps every part.
 * onPersist sends create, update and delete callbacks to the current value, the previously loaded
 * value and each reverse-link list, then runs values queued by addValueOnNextStepPersist. Dirty
 * sub-records register here so isDirty reports them and dispatchSaveOnSubRecords can save them.
 */
package eu.velvevo.orient.recordstruct.impl;

import com.orientechnologies.orient.core.db.ODatabaseRecordThreadLocal;
import com.orientechnologies.orient.core.db.record.ORecordElement;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.ORecord;
import com.orientechnologies.orient.core.record.ORecordAbstract;
import com.orientechnologies.orient.core.serialization.OBase64Utils;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.IStorage;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueSubRecord;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueNull;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.orient.recordstruct.struct.StructProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Type de document par défaut pour tout ce qui n'est pas un document métier. Il est structuré.
 */
public class RecordStructImpl<T extends IValue<?>> extends ORecordAbstract<T> implements IRecordStruct<T>, IRecordStruct.IRecordStructInternal {

   /**
    * Type byte returned by getRecordType for this kind of record.
    */
   public static final byte RECORD_TYPE = 's';

   /**
    * Sentinel meaning the links were decoded and none exist, as opposed to null, which means not
    * decoded yet. Code tests for it by identity. getRevLinksList turns it back into null, so
    * nothing ever adds to this shared immutable list.
    */
   protected static final List<IValueRevLinks> NOLINKERS = Collections.EMPTY_LIST;

   /**
    * Minimum-length argument passed to StructWriter.toByteArray when toStream builds the buffer.
    */
   public static int sMinBytesLength = 128;

   // pool de writer
   protected static int sPoolWriterSizeBuffer = 128 * 1024;
   /**
    * Shared by all records and threads, so it is only touched under a lock on the list itself;
    * freeStructWriter keeps at most 10 writers in it.
    */
   protected static ArrayList<StructWriter> sPoolWriters = new ArrayList<>(10);

   /** Valeur de l'enregistrement */
   protected IValue<?> fValue;

   /** Valeur de l'enregistrement au moment de son dernier chargement en base */
   protected IValue<?> fOriginalValue;
   
   /** Valeurs inverses */
   protected List<IValueRevLinks> fLinkers;

   /**
    * Non-null as soon as any sub-record registers itself, which makes isDirty true even when this
    * record's own bytes are unchanged. It is cleared by resetValue or resetDirtySubRecords.
    */
   protected List<IValueSubRecord> fDirtySubRecords;

   /**
    * Only non-null during an onPersist call: the entry asserts it is null and the finally block
    * clears it.
    */
   protected List<IValue<?>> fOnPersistValuesToCallInNextStep;

   /**
    * Set while delete callbacks run, so a nested onDelete on the same record returns at once
    * instead of recursing.
    */
   protected boolean fOnDeleteReentrancyGuard;

   /**
    * Constructeur public sans arguments.
    */
   public RecordStructImpl() {
      setup();
   }

   @Override
   public byte getRecordType() {
      return RECORD_TYPE;
   }

   @Override
   public ORecordAbstract<?> fill(ORecordId pRid, int pVersion, byte[] pBuffer, boolean pDirty) {
      this._recordId.clusterId = pRid.clusterId;
      this._recordId.clusterPosition = pRid.clusterPosition;
      this._version = pVersion;
      _status = ORecordElement.STATUS.LOADED;
      _source = pBuffer;
      _size = pBuffer != null ? pBuffer.length : 0;
      if (pDirty) {
         setDirty();
      } else {
         unsetDirty();
      }
      return this;
   }

   @Override
   public boolean detach() {
      // Drops decoded state, so the next read decodes _source again.
      super.detach();
      resetValue();
      return true;
   }

   @Override
   public boolean isDirty() {
      // A registered dirty sub-record also counts, so a save reaches this record.
      return super.isDirty() || fDirtySubRecords != null;
   }

   /**
    * Reports only this record's own flag and ignores registered sub-records.
    */
   public boolean isThisRecordDirty() {
      return super.isDirty();
   }

   @Override
   public ORecordAbstract<T> setDirty() {
      // Le source n'est plus valide, on demande son unmarshall.
      unmarshall();
      // The order matters. Once dirty, toStream rebuilds _source from fValue and fLinkers, so any
      // part left undecoded would be written as null or as zero links and lost.
      return super.setDirty();
   }

   @Override
   public void unsetDirty() {
      super.unsetDirty();
      // The value seen at the last clean state becomes the baseline that onUpdate compares with
      // fValue to notify a replaced value.
      fOriginalValue = fValue;
   }

   @Override
   public ORecordAbstract<T> unload() {
      resetValue();
      return super.unload();
   }

   @Override
   public ORecordAbstract<T> reset() {
      super.reset();
      return resetValue();
   }

   /**
    * Clears every decoded or pending piece of state, including queued next-step values and dirty
    * sub-records; accessors then decode again from _source.
    */
   protected ORecordAbstract<T> resetValue() {
      fOriginalValue = null;
      fValue = null;
      fDirtySubRecords = null;
      fLinkers = null;
      fOnPersistValuesToCallInNextStep = null;
      return this;
   }

   /**
    * Revoie la valeur de l'enregistrement, s'il n'y en a pas renvoie NULL
    */
   @Override
   public T getValue() {
      // Decodes only the first value of the buffer, leaving the links unread. A stored null
      // decodes to ValueNull.NULL, which keeps fValue non-null so the buffer is not decoded again,
      // while the caller still receives null.
      if (fValue == null) {
         checkForLoading();
         if (_source != null) {
            try {
               // Désérialisé le record à partir de son byte[]
               StructReader vReader = new StructReader(_source, 0, this);
               fValue = vReader.getAsValue();
               fOriginalValue = fValue;
            } catch (Exception e) {
               // The message carries at most the first 1024 bytes in Base64: a 300-byte buffer
               // gives "300 bytes / 300" and encodes all of it, while a 5000-byte buffer encodes
               // only 1024.
               int vLenMax = Math.min(1024, _source.length);
               throw LogMgr.wrapMessage(e, "Record loading failed: " + vLenMax + " bytes / " + _source.length + ": "
                     + OBase64Utils.encodeBytes(_source, 0, vLenMax));
            }
         }
      }
      return fValue == ValueNull.NULL ? null : (T) fValue;
   }

   @Override
   public Collection<IValueRevLinks> getAllRevLinks() {
      List<IValueRevLinks> vList = getRevLinksList();
      // Callers get either the shared empty list or a read-only view; additions go through
      // getOrCreateRevLinks.
      return vList == null ? NOLINKERS : Collections.unmodifiableList(vList);
   }

   /**
    * Skips over the value bytes without keeping them, then reads the link section. With no buffer
    * it stores the sentinel so it does not try again, and it returns null whenever there are no
    * links.
    */
   protected List<IValueRevLinks> getRevLinksList() {
      if (fLinkers == null) {
         checkForLoading();
         if (_source != null) {
            try {
               // Désérialisé le record à partir de son byte[]
               StructReader vReader = new StructReader(_source, 0, this);
               vReader.skipValue();
               readAllRevLinks(vReader);
            } catch (Exception e) {
               int vLenMax = Math.min(1024, _source.length);
               throw LogMgr.wrapMessage(e, "Record loading failed: " + vLenMax + " bytes / " + _source.length + ": "
                     + OBase64Utils.encodeBytes(_source, 0, vLenMax));
            }
         }
         if (fLinkers == null) {
            fLinkers = NOLINKERS;
         }
      }
      return fLinkers == NOLINKERS ? null : fLinkers;
   }

   protected void readAllRevLinks(StructReader pReader) {
      // The count is the one written by toStream; zero maps to the shared sentinel without
      // allocating a list.
      int vCountLinkers = pReader.getAsIntDynLength();
      if (vCountLinkers == 0) {
         fLinkers = NOLINKERS;
      } else {
         fLinkers = new ArrayList<>(vCountLinkers + 3); // +3 Un peu de marge pour les types de relation ajoutés ensuite
         for (int i = 0; i < vCountLinkers; i++) {
            fLinkers.add((IValueRevLinks) pReader.getAsValue());
         }
      }
   }

   /**
    * Decodes only the parts still null and does nothing when there is no buffer.
    */
   protected void unmarshall() {
      checkForLoading();
      if (_source == null)
         return;

      // Si on a déjà la valeur et les liens, on n'a pas besoin de désérialiser le byte[].
      if (fValue == null || fLinkers == null) {
         try {
            // Désérialisé le record à partir de son byte[]
            StructReader vReader = new StructReader(_source, 0, this);
            if (fValue == null) {
               fValue = vReader.getAsValue();
               fOriginalValue = fValue;
            } else {
               // The in-memory value may already be modified, so its bytes are skipped to reach
               // the link section rather than decoded over it.
               vReader.skipValue();
            }
            if (fLinkers == null) {
               readAllRevLinks(vReader);
            }
         } catch (Exception e) {
            int vLenMax = Math.min(1024, _source.length);
            throw LogMgr.wrapMessage(e, "Record loading failed: " + vLenMax + " bytes / " + _source.length + ": "
                  + OBase64Utils.encodeBytes(_source, 0, vLenMax));
         }
      }
   }

   /**
    * Attache une valeur à l'enregistrement, l'enregistrement est automatiquement marqué comme dirty
    */
   @Override
   public T setValue(T pData) {
      // The value is attached to this record before being stored. fOriginalValue is kept, so
      // onUpdate can still notify the value it replaced.
      pData.attach(this);
      fValue = pData;
      setDirty();
      return pData;
   }

   @Override
   public T setPojo(Object pPojo) {
      // The struct is found from the object's type and builds a value owned by this record.
      fValue = (T) StructProvider.findStruct(pPojo).toValue(pPojo, this);
      setDirty();
      return (T) fValue;
   }

   @Override
   public Object getPojo() {
      return getOrCreateValue().getPojo();
   }

   @Override
   public byte[] toStream() {
      // Re-encodes only when there is no buffer or the record is dirty, including through a
      // sub-record; otherwise it returns the existing array itself.
      if (_source == null || isDirty()) {
         StructWriter vWriter = popStructWriter();
         try {
            if (fValue != null) {
               fValue.writeValue(vWriter);
            } else {
               ValueNull.NULL.writeValue(vWriter);
            }
            // Only lists holding at least one link are counted and written. Three lists with one
            // of them empty give a count of 2 followed by two lists.
            if (fLinkers != null && fLinkers != NOLINKERS) {
               // On serialise uniquement les liens qui pointe quelque chose; si l'utilisateur a créé une relation mais ne l'a pas remplie on ne
               // garde pas le lien.
               int vCount = 0;
               for (IValueRevLinks vLinkers : fLinkers) {
                  if (vLinkers.hasAtLeastOneRevLink()) {
                     vCount++;
                  }
               }
               vWriter.addAsIntDynLength(vCount);
               if (vCount > 0) {
                  for (IValueRevLinks vLinkers : fLinkers) {
                     if (vLinkers.hasAtLeastOneRevLink()) {
                        vLinkers.writeValue(vWriter);
                     }
                  }
               }
            } else {
               // A zero count is still written, so every buffer has the layout the reader expects.
               vWriter.addAsIntDynLength(0);
            }
            _source = vWriter.toByteArray(sMinBytesLength);
         } finally {
            // Returns the writer to the pool even when serialization throws.
            freeStructWriter(vWriter);
         }
      }
      return _source;
   }

   @Override
   public RecordStructImpl fromStream(byte[] pRecordBuffer) {
      // Installs new bytes and discards decoded state. _dirty is cleared directly, so nothing is
      // decoded here.
      _dirty = false;
      _source = pRecordBuffer;
      resetValue();
      _status = ORecordElement.STATUS.LOADED;
      return this;
   }

   @Override
   public IDbDriver getDriver() {
      // Returns null when the current thread has no database or when its storage is not this
      // library's IStorage.
      IDatabase vDb = getDb();
      if (vDb == null || !(vDb.getStorage() instanceof IStorage)) {
         return null;
      } else {
         return vDb.getStorage().getDriver();
      }
   }

   @Override
   public IDatabase getDb() {
      return (IDatabase) ODatabaseRecordThreadLocal.INSTANCE.get();
   }

   @Override
   public IRecordStruct<IValue<?>> getOwnerRecord() {
      // A top-level record is its own owner and main record.
      return (IRecordStruct<IValue<?>>) this;
   }

   @Override
   public IRecordStruct<IValue<?>> getMainRecord() {
      return (IRecordStruct<IValue<?>>) this;
   }

   @Override
   public void onBeforeIdentityChanged(ORID pRID) {
   }

   @Override
   public void onAfterIdentityChanged(ORecord<?> pIRecord) {
   }

   @Override
   public Object onOwnedValueEvent(String pEvent, IValue pOwnedValue, Object pParams) {
      return null;
   }

   @Override
   public void addSubRecordDirty(IValueSubRecord pValueSubRecord) {
      // Duplicates are not checked, so a sub-record registered twice has saveSubRecord called
      // twice.
      if (fDirtySubRecords == null) {
         fDirtySubRecords = new ArrayList<>();
      }
      fDirtySubRecords.add(pValueSubRecord);
   }

   @SuppressWarnings({"rawtypes", "unchecked"})
   @Override
   public RecordStructImpl<IValue<?>> copy() {
      // Only the record's own flag blocks the copy. The clone gets the array returned by toStream,
      // which for a clean record with a buffer is this record's _source itself, and it decodes its
      // own values from it.
      if (_dirty)
         throw new IllegalStateException("Copy dirty record is not allowed.");
      RecordStructImpl vCloned = new RecordStructImpl();
      vCloned._recordId.copyFrom(_recordId);
      vCloned._source = toStream();
      vCloned._version = _version;
      vCloned._pinned = _pinned;
      vCloned._status = _status;
      return vCloned;
   }

   @Override
   public <RL extends IValueRevLinks<?>> RL getRevLinks(IStruct<RL> pLinkersType) {
      List<IValueRevLinks> vAllLinkers = getRevLinksList();
      if (vAllLinkers == null) {
         return null;
      }
      for (IValueRevLinks vLinkers : vAllLinkers) {
         if (vLinkers.getStruct() == pLinkersType) {
            return (RL) vLinkers;
         }
      }
      return null;
   }

   @Override
   public <RL extends IValueRevLinks<?>> RL getOrCreateRevLinks(IStruct<RL> pLinkersType) {
      // When there are no links, a fresh list of capacity 3 replaces the sentinel. A new list is
      // built from the struct with a null object and owned by this record; the record is not
      // marked dirty here.
      List<IValueRevLinks> vAllLinkers = getRevLinksList();
      if (vAllLinkers == null) {
         fLinkers = vAllLinkers = new ArrayList<>(3);
      } else {
         for (IValueRevLinks vLinkers : vAllLinkers) {
            if (vLinkers.getStruct() == pLinkersType) {
               return (RL) vLinkers;
            }
         }
      }
      IValueRevLinks vLinkers = (IValueRevLinks) pLinkersType.toValue(null, this);
      fLinkers.add(vLinkers);
      return (RL) vLinkers;
   }

   @Override
   public boolean hasLinkers() {
      // Empty lists are ignored here, as they are in toStream.
      List<IValueRevLinks> vAllLinkers = getRevLinksList();
      if (vAllLinkers == null) {
         return false;
      }
      for (IValueRevLinks vLinkers : vAllLinkers) {
         if (vLinkers.hasAtLeastOneRevLink()) {
            return true;
         }
      }
      return false;
   }

   public void onPersist(IValue.PersistEvent pStep) {
      assert fOnPersistValuesToCallInNextStep == null;
      try {
         switch (pStep) {
            case onCreate:
               // Makes sure fValue is non-null so the onCreate call below cannot fail on a new,
               // empty record.
               getOrCreateValue(); // Créé une valeur par défaut si nécessaire
               fValue.onPersist(IValue.PersistEvent.onCreate, this, false);
               onPersistLinkers(IValue.PersistEvent.onCreate, this, false);
               break;
            case onUpdate:
               // If the value was replaced since loading, the old one is notified as removed and
               // the new one as current.
               if (fOriginalValue != null && fOriginalValue != fValue) {
                  fOriginalValue.onPersist(IValue.PersistEvent.onUpdate, this, true);
               }
               if (fValue != null) {
                  fValue.onPersist(IValue.PersistEvent.onUpdate, this, false);
               }
               onPersistLinkers(IValue.PersistEvent.onUpdate, this, false);
               break;
            case onDelete:
               if (fOnDeleteReentrancyGuard) {
                  return;
               }
               fOnDeleteReentrancyGuard = true;
               try {
                  // Decodes the value and links still in the buffer so that all of them receive
                  // the delete callback.
                  unmarshall(); // Charge la valeur et les liens inverses
                  if (fOriginalValue != null) {
                     fOriginalValue.onPersist(IValue.PersistEvent.onDelete, this, true);
                  }
                  onPersistLinkers(IValue.PersistEvent.onDelete, this, true);
               } finally {
                  fOnDeleteReentrancyGuard = false;
               }
               break;
            default:
               throw new ScException("Step not allowed.");
         }
         if (fOnPersistValuesToCallInNextStep != null) {
            assert pStep != IValue.PersistEvent.onDelete;
            int vNextStepOffset = 0;
            // Queued values run in rounds. With 2 queued, the first round handles indices 0 and 1;
            // if they queue one more, the size becomes 3 and the next round handles index 2. The
            // loop ends when a round queues nothing.
            while (fOnPersistValuesToCallInNextStep.size() > vNextStepOffset) {
               int vPreviousOffset = vNextStepOffset;
               vNextStepOffset = fOnPersistValuesToCallInNextStep.size();
               for (int i = vPreviousOffset; i < vNextStepOffset; i++) {
                  fOnPersistValuesToCallInNextStep.get(i).onPersist(IValue.PersistEvent.onNextStep, this, false);
               }
            }
         }
      } finally {
         // Cleared even after an exception, so the assertion on the next call holds.
         if (fOnPersistValuesToCallInNextStep != null) {
            fOnPersistValuesToCallInNextStep = null;
         }
      }
   }

   protected void onPersistLinkers(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
      // Uses fLinkers as is without decoding, so only links already in memory are notified;
      // onDelete runs unmarshall first.
      if (fLinkers == null || fLinkers == NOLINKERS) {
         return;
      }
      for (IValueRevLinks vRevLink : fLinkers) {
         vRevLink.onPersist(pStep, pRecord, pRemovedValue);
      }
   }

   @Override
   public void addValueOnNextStepPersist(IValue<?> pValue) {
      // Created lazily; values may be added during the loop in onPersist.
      if (fOnPersistValuesToCallInNextStep == null) {
         fOnPersistValuesToCallInNextStep = new ArrayList<>();
      }
      fOnPersistValuesToCallInNextStep.add(pValue);
   }

   @Override
   public IValueVisitor.Result accept(IValueVisitor pVisitor) {
      // Visits the value first, then each list, and stops at the first stopVisiting. Both parts
      // are decoded on the way.
      IValue<?> vValue = getValue();
      if (vValue != null && vValue.accept(pVisitor).returnResult() == IValueVisitor.Result.stopVisiting) {
         return IValueVisitor.Result.stopVisiting;
      }
      List<IValueRevLinks> vAllLinkers = getRevLinksList();
      if (vAllLinkers != null) {
         for (IValueRevLinks vLinkers : vAllLinkers) {
            if (vLinkers.accept(pVisitor).returnResult() == IValueVisitor.Result.stopVisiting) {
               return IValueVisitor.Result.stopVisiting;
            }
         }
      }
      return IValueVisitor.Result.gotoNext;
   }

   @Override
   public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
      // on doit débloquer et traiter toute la valeur métier si elle n'est pas chargée.
      if (fValue != null || pForceUnmarshall) {
         // Without force, only parts already decoded receive the event.
         IValue<?> vValue = getValue();
         if (vValue != null) {
            vValue.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
         }
      }
      // on doit débloquer et traiter la liste de tous les liens inverses dans le cas ou un onEvent aurait comme effet d'ajouter des liens
      // inverses sur le record courant
      if (fLinkers != null || pForceUnmarshall) {
         List<IValueRevLinks> vAllLinkers = getRevLinksList();
         if (vAllLinkers != null) {
            for (IValueRevLinks vLinkers : vAllLinkers) {
               vLinkers.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
            }
         }
      }
   }

   @Override
   public String toString() {
      // Gives "@" followed by the id, or just "@" when the id is not valid.
      return "@" + (_recordId.isValid() ? _recordId : "");
   }

   protected T getOrCreateValue() {
      // When nothing is stored, createNewValue fills fValue, so a later getValue does not decode
      // the buffer again.
      if (getValue() == null) {
         createNewValue();
      }
      return getValue();
   }

   protected void createNewValue() {
      // The default is the null marker, which getValue reports as null.
      fValue = (T) ValueNull.NULL;
   }

   /**
    * déclenche saveSubRecord sur tous les enregistrement enfant dirty rattaché à cet enregistrement
    * 
    * @return true si cette enregistrement doit appeler db.save
    * 
    */
   public boolean dispatchSaveOnSubRecords() {
      // Uses |= so every sub-record is saved even after one returns true. The size is read again
      // each pass, so sub-records registered during the loop are handled too.
      boolean vNeedSaveThisRecord = false;
      if (fDirtySubRecords != null) {
         for (int i = 0; i < fDirtySubRecords.size(); i++) {
            vNeedSaveThisRecord |= fDirtySubRecords.get(i).saveSubRecord();
         }
      }
      return vNeedSaveThisRecord;
   }

   public void resetDirtySubRecords() {
      if (fDirtySubRecords != null) {
         fDirtySubRecords = null;
      }
   }

   /**
    * Reuses the last pooled writer, or creates one with a 128 KiB buffer when the pool is empty.
    */
   protected static final StructWriter popStructWriter() {
      synchronized (sPoolWriters) {
         if (sPoolWriters.size() > 0) {
            return sPoolWriters.remove(sPoolWriters.size() - 1);
         } else {
            return new StructWriter(sPoolWriterSizeBuffer);
         }
      }
   }

   // Reset le writer s'il fait parti du pool, puis l'ajoute au pool s'il n'est pas plein
   protected static final void freeStructWriter(StructWriter pStructWriter) {
      // Only writers still at pool capacity are reset and kept; a writer whose capacity changed is
      // dropped. The reset runs outside the lock because the caller alone holds the writer.
      if (pStructWriter.capacity() == sPoolWriterSizeBuffer) {
         pStructWriter.reset();
         synchronized (sPoolWriters) {
            if (sPoolWriters.size() < 10) {
               sPoolWriters.add(pStructWriter);
            }
         }
      }
   }
}
