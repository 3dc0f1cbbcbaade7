/*
 * Keeps a set of IValue elements for a record, backed by a RecordableTreeSet that records which
 * original entries are later removed. Adding, clearing and retaining go through getUnderlying(),
 * mark the value dirty and attach added elements to this set. On persist, the removed originals
 * are notified first, then either all entries or the current ones. markAsSaved then restarts
 * recording. The stream form is an element count followed by each element, written by
 * writeToStream and read back by readFromStream.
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
import eu.velvevo.orient.recordstruct.value.ValueCollectionAbstract;
import eu.velvevo.orient.utils.collection.IRecordableSet;
import eu.velvevo.orient.utils.collection.RecordableTreeSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public class ValueSet<E extends IValue<?>> extends ValueCollectionAbstract<Set<E>, E> implements Set<E> {

   public ValueSet(IValueOwnerAware pOwner) {
      super(pOwner);
   }

   /**
    * Each raw item becomes a value through the struct found for it, owned by this set. The items
    * go straight into fPojo rather than through add, so building the set this way leaves it not
    * dirty.
    */
   public ValueSet(Collection<?> pValue, IValueOwnerAware pOwner) {
      super(pOwner);
      createUnderlying();
      for (Object vItem : pValue) {
         fPojo.add((E)StructProvider.findStruct(vItem).toValue(vItem, this));
      }
   }

   protected ValueSet(StructReader pBuffer, int pPosition, int pLen, IValueOwnerAware pOwner) {
      super(pBuffer, pPosition, pLen, pOwner);
   }

   @Override
   public IStruct getStruct() {
      return TypesBase.SET;
   }

   @Override
   public void clear() {
      // An empty set returns before setDirty, so clearing it does not make it dirty.
      if (getUnderlying().size() == 0) {
         return;
      }
      setDirty();
      fPojo.clear();
   }

   @Override
   public boolean add(E pE) {
      setDirty();
      // The element is attached with this set as owner before insertion. The set is marked dirty
      // even when the element was already present and add returns false.
      return getUnderlying().add((E) pE.attach(this));
   }

   @Override
   public boolean addAll(Collection<? extends E> pC) {
      setDirty();
      // Every element is attached before the bulk insert. Dirty is set even for an empty
      // collection.
      for (E vE : pC) {
         vE.attach(this);
      }
      return getUnderlying().addAll(pC);
   }

   @Override
   public boolean containsAll(Collection<?> pC) {
      return getUnderlying().containsAll(pC);
   }

   @Override
   public Iterator<E> iterator() {
      // The unmodifiable wrapper makes Iterator.remove throw UnsupportedOperationException, so
      // elements cannot be removed through the iterator.
      return Collections.unmodifiableSet(getUnderlying()).iterator();
   }

   @Override
   public boolean retainAll(Collection<?> pC) {
      // Dirty is set only when retainAll actually dropped an element.
      if (getUnderlying().retainAll(pC)) {
         setDirty();
         return true;
      }
      return false;
   }

   @Override
   public <RET extends IValue<Set<E>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
      // The source must be a ValueSet or the cast throws ClassCastException. Each source element
      // is copied with this set as owner and passed to add, which attaches it and sets dirty.
      // Existing elements of this set are kept.
      ValueSet<E> vFrom = ((ValueSet<E>)pFromValue);
      for (E vValue : vFrom.getUnderlying()) {
         add((E)vValue.copy(this, pObjective));
      }
      return (RET)this;
   }

   @Override
   public void onPersist(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
      // si pas dirty et pas value supprimé on s'arrête la
      if (!pRemovedValue && !fDirty) {
         return;
      }
      // marque comme non dirty
      if (fDirty) {
         fDirty = false;
      }
      // démontage des value supprimées
      if (fPojo != null) {
         // Originals removed since recording started are notified with pRemovedValue true, before
         // any remaining entry.
         Iterator<E> vIt = ((IRecordableSet<E>)fPojo).getRemovedOriginalEntries();
         while (vIt.hasNext()) {
            E vEntry = vIt.next();
            vEntry.onPersist(pStep, pRecord, true);
         }
      }

      // value toutes supprimés, on itère sur les entrées persistées
      if (pRemovedValue) {
         // When the whole set is being removed, unmarshall is called before iterating
         // getUnderlying(), and every entry it holds is notified as removed.
         unmarshall();
         Iterator<E> vIt = getUnderlying().iterator();
         while (vIt.hasNext()) {
            E vEntry = vIt.next();
            vEntry.onPersist(pStep, pRecord, true);
         }
      }
      // Action "normal" right onPersist
      // on itère sur le struct courant (si struct est null pas de modif)
      else if (fPojo != null) {
         Iterator<E> vIt = fPojo.iterator();
         while (vIt.hasNext()) {
            E vEntry = vIt.next();
            vEntry.onPersist(pStep, pRecord, false);
         }
      }
      // Resetting then restarting recording leaves the removed-entries list empty for the next
      // persist.
      markAsSaved();
   }

   @Override
   public IValueVisitor.Result accept(IValueVisitor pVisitor) {
      IValueVisitor.Result vResult = pVisitor.visitValue(this);
      // Children are visited only when the visitor answers gotoNext. A child answering
      // stopVisiting ends the walk at once and that result goes straight to the caller.
      if (vResult == IValueVisitor.Result.gotoNext) {
         for (E vItem : getUnderlying()) {
            if (vItem.accept(pVisitor) == IValueVisitor.Result.stopVisiting) {
               return IValueVisitor.Result.stopVisiting;
            }
         }
      }
      return vResult.returnResult();
   }

   @Override
   public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
      // While fReader is set and no unmarshall is forced, the event is not passed on. Otherwise
      // every element receives it with the same arguments.
      if (fReader != null && !pForceUnmarshall) {
         return;
      }
      for (E vItem : getUnderlying()) {
         vItem.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      }
   }

   @Override
   public Object onOwnedValueEvent(String pEvent, IValue pOwnedValue, Object pParams) {
      // An owned element asking to be removed is taken out with remove, and its boolean result is
      // returned. Any other event name yields null.
      if (pEvent.equals("removeThisValue")) {
         return this.remove(pOwnedValue);
      }
      return null;
   }

   // ------ Méthodes d'implementation ----

   protected void markAsSaved() {
      if (fPojo != null) {
         IRecordableSet<E> vPojo = (IRecordableSet<E>)fPojo;
         // Reset then start, in this order, so recording restarts from the current content.
         vPojo.resetRecording();
         vPojo.startRecording();
      }
   }

   @Override
   protected void createUnderlying() {
      // No comparator is given here, unlike in ValueSortedSet.
      fPojo = new RecordableTreeSet<>();
   }

   protected void startRecording() {
      if (fPojo != null) {
         ((IRecordableSet<E>)fPojo).startRecording();
      }
   }

   @Override
   protected void readFromStream(StructReader pReader, int pLen) {
      createUnderlying();
      // The layout is a dynamic-length int count, then that many values. pushOwner and popOwner
      // bracket the reads so that this set is the reader's owner while the elements are built.
      int vSize = pReader.getAsIntDynLength();
      pReader.pushOwner(this);
      for (int i = 0; i < vSize; i++) {
         fPojo.add((E)pReader.getAsValue());
      }
      pReader.popOwner();
      // Recording starts only after loading, so the loaded entries are the originals whose removal
      // is later reported.
      startRecording();
   }

   @Override
   protected void writeToStream(IStructWriter pWriter) {
      // The count-then-entries layout written between startValue and endValue is the one
      // readFromStream expects.
      pWriter.startValue(getStruct(), 2097151);
      pWriter.addAsIntDynLength(getUnderlying().size());
      for (E vEntry : getUnderlying()) {
         vEntry.writeValue(pWriter);
      }
      pWriter.endValue(getStruct());
   }
}
