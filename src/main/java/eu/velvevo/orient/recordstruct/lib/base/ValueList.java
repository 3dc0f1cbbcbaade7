/*
 * Implements a list value whose elements are themselves values attached to this list as owner.
 * Since the last load or persist, it records which positions still hold their original element
 * (fNotOriginal false) and keeps removed or replaced originals in fRemovedItems. This lets
 * onPersist tell removed elements that they were removed and tell the others that they were
 * persisted. After each read and persist, startRecording resets this tracking to the current
 * contents. checkMove applies the chosen policy when an entry being added is already in this list
 * or its removed items.
 */
package eu.velvevo.orient.recordstruct.lib.base;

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
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueCollectionAbstract;
import eu.velvevo.orient.utils.collection.ArrayListSc;
import eu.velvevo.orient.utils.collection.IModificationFlag;
import eu.velvevo.orient.utils.collection.SubListSc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * IValue de type liste
 */
public class ValueList<E extends IValue<?>> extends ValueCollectionAbstract<List<E>, E> implements IValueList<E> {
  /**
   * Shared flags array for empty lists, so no array is allocated for them.
   */
  protected static final boolean[] EMPTY_BOOLARRAY = new boolean[0];

  /**
   * Struct returned by getStruct and used by writeToStream.
   */
  protected IStruct<? extends IValue> fStruct;
  protected StructList.MoveEntriesCheck fMoveEntriesCheck = StructList.MoveEntriesCheck.assertCheck;
  /**
   * One flag per position: false means the element was there at the last recording, true means it
   * was added or its original was removed. Null before the first recording; positions beyond its
   * length count as new.
   */
  protected boolean[] fNotOriginal;
  /**
   * Originals removed or replaced since the last recording, reported as removed at the next
   * persist.
   */
  protected ArrayList<E> fRemovedItems;

  /**
   * Crée une liste vide (à remplir par la suite) de type liste.
   */
  @SuppressWarnings("unchecked")
  public ValueList(IValueOwnerAware pOwner) {
    super(pOwner);
    fStruct = TypesBase.LIST;
  }

  /**
   * Crée une liste vide (à remplir par la suite) de type spécifié.
   */
  public ValueList(IStruct<? extends IValue> pStruct, IValueOwnerAware pOwner) {
    super(pOwner);
    fStruct = pStruct;

  }

  /**
   * Crée une liste vide (à remplir par la suite) de type spécifié avec une capacité préfixée.
   */
  public ValueList(IStruct<? extends IValue> pStruct, int pCapacity, IValueOwnerAware pOwner) {
    super(pOwner);
    fStruct = pStruct;
    createUnderlying(pCapacity);
  }

  /**
   * Crée une liste en clonant celle spécifiée.
   */
  public ValueList(IStruct<? extends IValue> pStruct, List<?> pValue, IValueOwnerAware pOwner) {
    super(pOwner);
    fStruct = pStruct;
    // Each raw item becomes a value of its found struct owned by this list; the items go straight
    // into fPojo, so no move check or dirty mark applies.
    createUnderlying(pValue.size() + 10);
    for (Object vItem : pValue) {
      ((List) fPojo).add(StructProvider.findStruct(vItem).toValue(vItem, this));
    }
  }

  /**
   * Crée une liste à partir du flux
   */
  protected ValueList(IStruct<? extends IValue> pStruct, StructReader pBuffer, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pBuffer, pPosition, pLen, pOwner);
    fStruct = pStruct;
  }

  @Override
  public IStruct getStruct() {
    return fStruct;
  }

  public StructList.MoveEntriesCheck getMoveEntriesCheck() {
    return fMoveEntriesCheck;
  }

  /**
   * Positionne la stratégie qui sera appliquée lorsqu'une entrée appartient déjà à une liste et est passée dans une seconde sans effectuer de remove préalable. La valeur par défaut est MoveEntriesCheck.assertCheck.
   */
  public ValueList<E> setMoveEntriesCheck(StructList.MoveEntriesCheck pMoveEntriesCheck) {
    fMoveEntriesCheck = pMoveEntriesCheck;
    return this;
  }

  @Override
  public <RET extends IValue<List<E>>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    @SuppressWarnings("unchecked")
    ValueList<E> vFrom = (ValueList<E>) pFromValue;
    // Copies the policy before the elements, so the adds below use it; null elements stay null.
    fMoveEntriesCheck = vFrom.getMoveEntriesCheck();
    for (E vValue : vFrom.getUnderlying()) {
      add((E) (vValue != null ? vValue.copy(this, pObjective) : null));
    }
    return (RET) this;

  }

  @Override
  public void clear() {
    // An empty or unloaded list stays clean.
    if (getUnderlying() == null || ((List) fPojo).size() == 0) return;
    setDirty();
    if (fNotOriginal != null) {
      if (fRemovedItems == null) fRemovedItems = new ArrayList<>();
      // Only positions covered by both the flags and the list are scanned; originals move to
      // fRemovedItems and their flags become true, so a second clear does not record them again.
      int l = Math.min(fNotOriginal.length, ((List) fPojo).size());
      for (int i = 0; i < l; i++)
        if (!fNotOriginal[i]) {
          E vItem = (E) ((List) fPojo).get(i);
          if (vItem != null) fRemovedItems.add(vItem);
          fNotOriginal[i] = true;
        }
    }
    ((List) fPojo).clear();
  }

  @Override
  public boolean add(E pE) {
    pE = checkMove(pE);
    setDirty();
    // Appended positions lie beyond the flags array, so they count as new without updating it.
    return ((List) getUnderlying()).add(pE != null ? pE.attach(this) : null);
  }

  @Override
  public void add(int pIndex, E pE) {
    pE = checkMove(pE);
    setDirty();
    if (pE != null) pE.attach(this);
    // When the slot at pIndex holds an original, the flags from pIndex shift right and pIndex is
    // marked new. The array grows by one only if its last flag is an original, so that flag is not
    // dropped. Example: flags [F,T], insert at 0 gives [T,F], and the third element falls beyond
    // the array as new.
    if (fNotOriginal != null && fNotOriginal.length > pIndex) {
      if (!fNotOriginal[pIndex]) {
        if (!fNotOriginal[fNotOriginal.length - 1]) {
          boolean[] vNew = new boolean[fNotOriginal.length + 1];
          System.arraycopy(fNotOriginal, 0, vNew, 0, fNotOriginal.length);
          fNotOriginal = vNew;
        }
        System.arraycopy(fNotOriginal, pIndex, fNotOriginal, pIndex + 1, fNotOriginal.length - pIndex - 1);
        fNotOriginal[pIndex] = true;
      }
    }
    ((List) getUnderlying()).add(pIndex, pE);
  }

  @Override
  public boolean addAll(Collection<? extends E> pC) {
    setDirty();
    // Every entry is checked and attached before the single append.
    List<E> vChecked = new ArrayList<>(pC.size());
    for (E vE : pC) {
      vE = checkMove(vE);
      if (vE != null) vE.attach(this);
      vChecked.add(vE);
    }
    return getUnderlying().addAll(vChecked);
  }

  @Override
  public boolean addAll(int pIndex, Collection<? extends E> pC) {
    // Inserts one by one at a rising index, keeping order and flags aligned; returns true even for
    // an empty collection.
    for (E vE : pC) {
      vE = checkMove(vE);
      add(pIndex++, vE);
    }
    return true;
  }

  /**
   * isEntryAlreadyReferenced returns true when the entry is null or not found. So an entry already
   * present fails the assert (when assertions are on), is refused under deny and is replaced by a
   * duplicate copy under copy.
   */
  protected E checkMove(E pE) {
    switch (fMoveEntriesCheck) {
      case assertCheck:
        assert isEntryAlreadyReferenced(pE);
        break;
      case noCheck:
        break;
      case deny:
        if (!isEntryAlreadyReferenced(pE)) throw new ScException("Entry already referenced in list.");
        break;
      case copy:
        if (!isEntryAlreadyReferenced(pE)) return (E) pE.copy(this, IValue.CopyObjective.forDuplicate);
        break;
      default:
        throw new ScException("MoveEntriesCheck option unknown" + fMoveEntriesCheck);
    }
    return pE;
  }

  protected boolean isEntryAlreadyReferenced(E pE) {
    if (pE == null) return true;
    // Removed originals are searched too, so re-adding one counts as already referenced; both
    // scans are linear and use identity.
    if (fRemovedItems != null)
      for (E vEntry : fRemovedItems) {
        if (vEntry == pE) return false;
      }
    for (E vEntry : getUnderlying()) {
      if (vEntry == pE) return false;
    }
    return true;
  }

  @Override
  public boolean containsAll(Collection<?> pC) {
    return ((List) getUnderlying()).containsAll(pC);
  }

  @Override
  public E get(int pIndex) {
    return getUnderlying().get(pIndex);
  }

  @Override
  public int indexOf(Object pO) {
    return ((List) getUnderlying()).indexOf(pO);
  }

  @Override
  public Iterator<E> iterator() {
    // The iterators are read-only, so every change goes through the tracked methods.
    return Collections.unmodifiableList(getUnderlying()).iterator();
  }

  @Override
  public int lastIndexOf(Object pO) {
    return ((List) getUnderlying()).lastIndexOf(pO);
  }

  @Override
  public ListIterator<E> listIterator() {
    return Collections.unmodifiableList(getUnderlying()).listIterator();
  }

  @Override
  public ListIterator<E> listIterator(int pIndex) {
    return Collections.unmodifiableList(getUnderlying()).listIterator(pIndex);
  }

  @Override
  public boolean remove(Object pO) {
    // Locates by equals, then removes by index so the tracking is applied.
    int vIdx = ((List) getUnderlying()).indexOf(pO);
    if (vIdx < 0) return false;
    setDirty();
    remove(vIdx);
    return true;
  }

  @Override
  public E remove(int pIndex) {
    setDirty();
    E vOld = getUnderlying().remove(pIndex);
    // A removed original is recorded, the flags shift left, and the freed last flag becomes true.
    // Example: [F,F,F], remove 1 gives [F,F,T].
    if (fNotOriginal != null && fNotOriginal.length > pIndex)
      if (!fNotOriginal[pIndex]) {
        if (vOld != null) {
          if (fRemovedItems == null) fRemovedItems = new ArrayList<>();
          fRemovedItems.add(vOld);
        }
        System.arraycopy(fNotOriginal, pIndex + 1, fNotOriginal, pIndex, fNotOriginal.length - pIndex - 1);
        fNotOriginal[fNotOriginal.length - 1] = true;
      }
    return vOld;
  }

  @Override
  public boolean removeAll(Collection<?> pC) {
    throw new ScException("Not implemented...");
  }

  @Override
  public boolean retainAll(Collection<?> pC) {
    throw new ScException("Not implemented...");
  }

  @Override
  public E set(int pIndex, E pElement) {
    setDirty();
    if (pElement != null) pElement.attach(this);
    if (fNotOriginal != null && fNotOriginal.length > pIndex)
      if (!fNotOriginal[pIndex]) {
        // The replaced original is kept for its removal notice, and the slot becomes new.
        E vOriginal = getUnderlying().get(pIndex);
        if (vOriginal != null) {
          if (fRemovedItems == null) fRemovedItems = new ArrayList<>();
          fRemovedItems.add(vOriginal);
        }
        fNotOriginal[pIndex] = true;
      }
    return getUnderlying().set(pIndex, pElement);
  }

  @Override
  public List<E> subList(int pFromIndex, int pToIndex) {
    return SubListSc.subList(this, pFromIndex, pToIndex);
  }

  @Override
  public Object getModificationFlag() {
    // Relies on the underlying list being an ArrayListSc, which every creation path here uses.
    return ((IModificationFlag) getUnderlying()).getModificationFlag();
  }

  @Override
  public boolean isConcurrentReadAccessAware() {
    return false;
  }

  @Override
  public void onPersist(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    if (!pRemovedValue && !fDirty) return;
    if (fDirty) fDirty = false;
    // Removed originals are notified first, whether the list itself is removed or only changed.
    if (fRemovedItems != null) {
      for (E vRemoved : fRemovedItems) {
        if (vRemoved != null) vRemoved.onPersist(pStep, pRecord, true);
      }
    }
    if (pRemovedValue) {
      unmarshall();
      // When the whole list goes, only elements still marked original are reported removed;
      // elements added since the last recording were never persisted.
      if (fNotOriginal != null) // onPersist the original elements still in the list
        for (int i = 0; i < fNotOriginal.length; i++) {
          if (!fNotOriginal[i]) {
            E vItem = (E) ((List) getUnderlying()).get(i);
            if (vItem != null) vItem.onPersist(pStep, pRecord, true);
          }
        }
      startRecording();
    } else {
      // Every current child is notified as not removed; each decides from its own state whether it
      // has work to do.
      if (fPojo != null)
        for (E vChild : fPojo)
          if (vChild != null) vChild.onPersist(pStep, pRecord, false);
      // The current contents become the new baseline.
      startRecording();
    }
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    // Children are visited only when this list asks for gotoNext, and a child's stopVisiting ends
    // the whole visit.
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if (vResult == IValueVisitor.Result.gotoNext) for (E vItem : getUnderlying()) {
      if (vItem != null) if (vItem.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
    }
    return vResult.returnResult();
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // While fReader is set and no unmarshall is forced, returns before getUnderlying is reached,
    // so the elements are not loaded just for this event.
    if (fReader != null && !pForceUnmarshall) return;
    for (E vItem : getUnderlying()) {
      if (vItem != null) vItem.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
  }

  @Override
  public Object onOwnedValueEvent(String pEvent, IValue pOwnedValue, Object pParams) {
    // A child asks to leave this list: it is found by identity and removed with tracking, giving
    // TRUE; any other event or an absent child gives null.
    if (pEvent.equals("removeThisValue")) {
      int l = size();
      for (int i = 0; i < l; i++) {
        if (pOwnedValue == get(i)) {
          remove(i);
          return Boolean.TRUE;
        }
      }
    }
    return null;
  }

  @Override
  protected void createUnderlying() {
    fPojo = new ArrayListSc<>();
  }

  protected void createUnderlying(int pCapacity) {
    fPojo = new ArrayListSc<E>(pCapacity);
  }

  protected void startRecording() {
    fRemovedItems = null;
    // Every current position is marked original (false).
    fNotOriginal = fPojo == null || ((List) fPojo).size() == 0 ? EMPTY_BOOLARRAY : new boolean[((List) fPojo).size()];
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void readFromStream(StructReader pReader, int pLen) {
    // Reads the count, then each element with this list pushed as owner, and pops it afterwards;
    // the 16 extra slots leave room for later adds.
    int size = pReader.getAsIntDynLength();
    fPojo = new ArrayListSc<>(size + 16);
    pReader.pushOwner(this);
    for (int i = 0; i < size; i++) {
      fPojo.add((E) pReader.getAsValueOrNull());
    }
    pReader.popOwner();
    startRecording();
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 2097151);

    // Writes the count before the elements, in the order readFromStream expects.
    pWriter.addAsIntDynLength(((List) getUnderlying()).size());
    for (E vEntry : getUnderlying()) {
      pWriter.addAsValueOrNull(vEntry);
    }

    pWriter.endValue(getStruct());
  }

}
