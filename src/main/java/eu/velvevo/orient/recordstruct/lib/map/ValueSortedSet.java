/*
 * Wraps a sorted set of IValue elements as a record value that can be read from a StructReader on
 * demand, edited through the SortedSet interface and written back. Elements are held in a
 * RecordableTreeSet built by createUnderlying, ordered by the struct's comparator when it supplies
 * one. Adding methods mark the value dirty and attach each element to this set as its owner.
 * Iterators and range views are read-only, so every change goes through this class. On persist,
 * entries recorded as removed since the last save are notified as removed, then the current
 * entries are notified, and recording restarts so the next save sees only later removals.
 */
package eu.velvevo.orient.recordstruct.lib.map;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.IComparatorHandler;
import eu.velvevo.orient.recordstruct.struct.StructProvider;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueCollectionAbstract;
import eu.velvevo.orient.utils.collection.IRecordableSet;
import eu.velvevo.orient.utils.collection.RecordableTreeSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;

public class ValueSortedSet<E extends IValue<?>> extends ValueCollectionAbstract<SortedSet<E>,E> implements SortedSet<E> {

  public ValueSortedSet(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  /**
   * Converts each item with the struct found for that item and puts the result straight into the
   * underlying set, so setDirty and startRecording are not called here.
   */
  public ValueSortedSet(Collection<?> pValue,IValueOwnerAware pOwner) {
    super(pOwner);
    createUnderlying();
    for (Object vItem : pValue) {
      fPojo.add((E)StructProvider.findStruct(vItem).toValue(vItem, this));
    }
  }

  protected ValueSortedSet(StructReader pBuffer,int pPosition,int pLen,IValueOwnerAware pOwner) {
    super(pBuffer, pPosition, pLen, pOwner);
  }

  @Override
  public IStruct getStruct() {
    return TypesBase.SORTED_SET;
  }

  @Override
  public void clear() {
    // Returns early on an empty set, so clearing nothing does not mark the value dirty.
    if(getUnderlying().size()==0) return;
    setDirty();
    fPojo.clear();
  }

  @Override
  public boolean add(E pE) {
    // Marks the value dirty before adding, even when an equal element is already present. What
    // gets stored is the result of attaching the element to this set.
    setDirty();
    return getUnderlying().add((E) pE.attach(this));
  }

  @Override
  public boolean addAll(Collection<? extends E> pC) {
    setDirty();
    boolean vChanged = false;
    for (E vE : pC) {
      // The |= keeps the result true once any element was new. For example, adding {a,b} to a set
      // holding a returns true.
      vChanged |= getUnderlying().add((E) vE.attach(this));
    }
    return vChanged;
  }

  @Override
  public boolean containsAll(Collection<?> pC) {
    return getUnderlying().containsAll(pC);
  }

  @Override
  public Iterator<E> iterator() {
    // Iterating over an unmodifiable view means Iterator.remove cannot change the set without
    // going through this class.
    return Collections.unmodifiableSortedSet(getUnderlying()).iterator();
  }

  @Override
  public Comparator<? super E> comparator() {
    return getUnderlying().comparator();
  }

  @Override
  public SortedSet<E> subSet(E pFromElement,E pToElement) {
    // Range views are read-only for the same reason as iterator.
    return Collections.unmodifiableSortedSet(getUnderlying()).subSet(pFromElement, pToElement);
  }

  @Override
  public SortedSet<E> headSet(E pToElement) {
    return Collections.unmodifiableSortedSet(getUnderlying()).headSet(pToElement);
  }

  @Override
  public SortedSet<E> tailSet(E pHeadSet) {
    return Collections.unmodifiableSortedSet(getUnderlying()).tailSet(pHeadSet);
  }

  @Override
  public E first() {
    return getUnderlying().first();
  }

  @Override
  public E last() {
    return getUnderlying().last();
  }

  @Override
  public boolean retainAll(Collection<?> pC) {
    // Marks the value dirty only when retainAll actually removed something.
    if(getUnderlying().retainAll(pC)) {
      setDirty();
      return true;
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<SortedSet<E>>> RET copyFrom(IValue<?> pFromValue,IValue.CopyObjective pObjective) {
    // Expects pFromValue to be a ValueSortedSet. Each element is copied with this set as the new
    // owner and added through add, which marks this set dirty.
    ValueSortedSet<E> vFrom = (ValueSortedSet<E>)pFromValue;
    for (E vValue : vFrom.getUnderlying()) {
      add((E)vValue.copy(this, pObjective));
    }
    return (RET)this;
  }

  @Override
  public void onPersist(IValue.PersistEvent pStep,IRecordStruct<?> pRecord,boolean pRemovedValue) {
    // Continues only for a removed value or a dirty one, and clears the dirty flag before any
    // entry is notified.
    if(pRemovedValue || fDirty) {
      if(fDirty) fDirty = false;
    } else {
      return;
    }
    if(fPojo != null) {
      // Entries recorded as removed since recording started are notified with pRemovedValue set to
      // true.
      Iterator<E> vIt = ((IRecordableSet<E>)fPojo).getRemovedOriginalEntries();
      while(vIt.hasNext()) {
        E vEntry = vIt.next();
        vEntry.onPersist(pStep, pRecord, true);
      }
    }
    if(pRemovedValue) {
      // When the whole set is being removed, it is unmarshalled first so that every stored entry
      // can also be notified as removed, even one never read before.
      unmarshall();
      Iterator<E> vIt = getUnderlying().iterator();
      while(vIt.hasNext()) {
        E vEntry = vIt.next();
        vEntry.onPersist(pStep, pRecord, true);
      }
    } else if(fPojo != null) {
      // Otherwise only a set already held in memory notifies its current entries, with
      // pRemovedValue set to false.
      Iterator<E> vIt = fPojo.iterator();
      while(vIt.hasNext()) {
        E vEntry = vIt.next();
        vEntry.onPersist(pStep, pRecord, false);
      }
    }
    // Resets the removal log, so the entries notified above are not reported again on the next
    // persist.
    markAsSaved();
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    // Elements are visited only when the visitor returns gotoNext for the set. A stopVisiting from
    // any element ends the walk at once.
    if(vResult==IValueVisitor.Result.gotoNext) {
      for(E vItem : getUnderlying()) {
        if(vItem.accept(pVisitor)==IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      }
    }
    return vResult.returnResult();
  }

  @Override
  public void onEvent(String pEvent,boolean pForceUnmarshall,boolean pDispatchInSubRecord,Object pParams) {
    // While fReader is set, the event is dropped unless pForceUnmarshall is true. Otherwise every
    // element receives it.
    if(fReader!=null && !pForceUnmarshall) return;
    for(E vItem : getUnderlying()) {
      vItem.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
  }

  @Override
  public Object onOwnedValueEvent(String pEvent,IValue pOwnedValue,Object pParams) {
    // An owned element that sends "removeThisValue" is removed through remove. Any other event
    // returns null.
    return pEvent.equals("removeThisValue") ? this.remove(pOwnedValue) : null;
  }

  protected void markAsSaved() {
    if(fPojo != null) {
      IRecordableSet<E> vPojo = (IRecordableSet<E>)fPojo;
      // Clears the removal log and restarts it, so removals are counted from this save onward.
      vPojo.resetRecording();
      vPojo.startRecording();
    }
  }

  @Override
  protected void createUnderlying() {
    // Takes the comparator from the struct only if the struct implements IComparatorHandler.
    // Otherwise the tree set uses the elements' natural ordering.
    Comparator<?> vC = (getStruct() instanceof IComparatorHandler) ? ((IComparatorHandler)getStruct()).getComparator() : null;
    if(vC != null) {
      fPojo = new RecordableTreeSet<>((Comparator<? super E>) vC);
    } else {
      fPojo = new RecordableTreeSet<>();
    }
  }

  protected void startRecording() {
    if(fPojo != null) {
      ((IRecordableSet<E>)fPojo).startRecording();
    }
  }

  @Override
  protected void readFromStream(StructReader pReader,int pLen) {
    createUnderlying();
    // Reads the element count, then that many values while this set is pushed as owner. Recording
    // starts only after loading, so the load itself is not recorded.
    int vSize = pReader.getAsIntDynLength();
    pReader.pushOwner(this);
    for(int i=0; i<vSize; i++) {
      fPojo.add(pReader.getAsValue());
    }
    pReader.popOwner();
    startRecording();
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 2097151);
    // The layout is the count followed by each element's own encoding, which is the order
    // readFromStream reads back.
    pWriter.addAsIntDynLength(getUnderlying().size());
    for(E vEntry : getUnderlying()) {
      vEntry.writeValue(pWriter);
    }
    pWriter.endValue(getStruct());
  }
}
