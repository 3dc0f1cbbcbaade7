/*
 * Defines the base for values that carry a list of extension values, each identified by its struct
 * and owned by the value that holds it. Extensions live in a packed array whose first
 * fExtensionsCount slots are in use. Removed extensions are parked in fDeletedExtensions until the
 * next onPersist, which notifies them as removed and then clears the list. Every public accessor
 * calls unmarshall first, so a lazily loaded subclass can fill the array before it is read.
 * Serialization writes the count followed by each extension, and reading restores them with this
 * value pushed as their owner.
 */
package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueExtendable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;

import java.util.Arrays;

public abstract class ValueExtendableAbstract<T> extends ValueUpdatableAbstract<T> implements IValueExtendable<T> {
  protected static final byte VERS_SER_EXTENDABLE = -128;
  /** La liste des extensions. Seuls les fExtensionsCount premiers elements sont utilises. La taille du tableau fExtensions peut etre superieure. */
  protected IValue<?>[] fExtensions;

  /**
   * Number of slots of fExtensions in use; slots at or beyond it are null or stale and are never
   * read.
   */
  protected int fExtensionsCount;

  /**
   * La liste des extensions qui ont été supprimées de la value. A la prochaine persistence,
   * on doit demander aux extensions de fDeletedExtensions de gerer leur persistence, puis remettre fDeletedExtensions a null.
   */
  protected IValue<?>[] fDeletedExtensions;

  public ValueExtendableAbstract() {}

  public ValueExtendableAbstract(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  protected ValueExtendableAbstract(IValueOwnerAware pOwner, boolean pIsDirty) {
    super(pOwner, pIsDirty);
  }

  /**
   * Linear scan comparing structs by identity, so a struct equal by equals() but not the same
   * instance does not match; returns null when the value has no extension for that struct.
   */
  @Override
  public <E extends IValue<?>> E getExtension(IStruct<E> pStruct) {
    unmarshall();
    for (int i = 0; i < fExtensionsCount; i++) {
      if (fExtensions[i].getStruct() == pStruct) return (E) fExtensions[i];
    }
    return null;
  }

  /**
   * Builds the new extension through the struct with this value as owner, so it can later ask this
   * value to remove it through onOwnedValueEvent.
   */
  @Override
  public <E extends IValue<?>> E getOrCreateExtension(IStruct<E> pStruct) {
    E vResult = getExtension(pStruct);
    if (vResult != null) return vResult;
    vResult = pStruct.toValue(null, this);
    appendExt(vResult);
    setDirty();
    return vResult;
  }

  /**
   * The removed extension goes to the deleted list rather than being dropped, so that it still
   * gets its removal onPersist at the next persistence.
   */
  @Override
  public <E extends IValue<?>> E deleteExtension(IStruct<E> pStruct) {
    unmarshall();
    for (int i = 0; i < fExtensionsCount; i++) {
      if (fExtensions[i].getStruct() == pStruct) {
        E vOld = (E) fExtensions[i];
        deleteExt(i);
        setDirty();
        return vOld;
      }
    }
    return null;
  }

  /**
   * Replaces any extension with the same struct as pValue and returns the one it replaced, or null
   * if there was none; the new value is always appended at the end, so its position can change.
   */
  @Override
  public <E extends IValue<?>> E putExtension(E pValue) {
    unmarshall();
    IStruct<?> vStruct = pValue.getStruct();
    E vOld = null;
    for (int i = 0; i < fExtensionsCount; i++) {
      if (fExtensions[i].getStruct() == vStruct) {
        vOld = (E) fExtensions[i];
        deleteExt(i);
      }
    }
    appendExt(pValue);
    setDirty();
    return vOld;
  }

  /**
   * Moves every live extension to the end of the deleted list and returns how many were moved. The
   * first null slot marks where the deleted list ends. Example: a deleted list of length 5 holding
   * 2 entries with 4 live extensions gives offset 2, and 2 + 4 = 6 > 5, so a new array of 6 is
   * allocated before the copy.
   */
  @Override
  public int deleteAllExtensions() {
    unmarshall();
    int vCount = fExtensionsCount;
    if (fDeletedExtensions == null) {
      fDeletedExtensions = new IValue[vCount];
    }
    int vDeletedExtOffset = fDeletedExtensions.length;
    for (int i = 0; i < fDeletedExtensions.length; i++) {
      if (fDeletedExtensions[i] == null) {
        vDeletedExtOffset = i;
        break;
      }
    }
    if (fDeletedExtensions.length < vDeletedExtOffset + vCount) {
      IValue<?>[] vNew = new IValue[vDeletedExtOffset + vCount];
      System.arraycopy(fDeletedExtensions, 0, vNew, 0, vDeletedExtOffset);
      fDeletedExtensions = vNew;
    }
    for (int i = 0; i < vCount; i++) {
      fDeletedExtensions[vDeletedExtOffset++] = fExtensions[i];
      fExtensions[i] = null;
    }
    fExtensionsCount = 0;
    setDirty();
    return vCount;
  }

  @Override
  public IValue<?>[] getExtensions() {
    unmarshall();
    if (fExtensionsCount == 0) return new IValue[0];
    return Arrays.copyOf(fExtensions, fExtensionsCount);
  }

  /**
   * Deleted extensions are notified with pRemovedValue true before the list is cleared, and the
   * scan stops at the first null slot. The live extensions are then notified with the caller's
   * flag.
   */
  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    if (pRemovedValue) unmarshall();
    if (fDirty) {
      fDirty = false;
    }
    if (fDeletedExtensions != null) {
      IValue<?>[] vDeletedExt = fDeletedExtensions;
      for (int i = 0; i < vDeletedExt.length && vDeletedExt[i] != null; i++) {
        vDeletedExt[i].onPersist(pStep, pRecord, true);
      }
      fDeletedExtensions = null;
    }
    for (int i = 0; i < fExtensionsCount; i++) {
      fExtensions[i].onPersist(pStep, pRecord, pRemovedValue);
    }
  }

  /**
   * Only the "removeThisValue" event is handled; it returns Boolean.TRUE when an extension with
   * the owned value's struct was found and removed, FALSE otherwise, and null for any other event.
   */
  @Override
  public Object onOwnedValueEvent(String pEvent, IValue pOwnedValue, Object pParams) {
    if (pEvent.equals("removeThisValue")) {
      return deleteExtension(pOwnedValue.getStruct()) != null ? Boolean.TRUE : Boolean.FALSE;
    }
    return null;
  }

  /**
   * Extensions are visited only when the visitor answers gotoNext for this value, and a
   * stopVisiting from any extension ends the whole walk.
   */
  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if (vResult == IValueVisitor.Result.gotoNext) {
      unmarshall();
      if (acceptExtandable(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
    }
    return vResult.returnResult();
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    onEventExtandable(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }

  /**
   * Works only into a value that has no extensions yet and throws otherwise; each source extension
   * is copied with this value as its new owner, and the array is sized exactly to the source
   * count.
   */
  @Override
  public <RET extends IValue<T>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    unmarshall();
    ValueExtendableAbstract<?> vFrom = (ValueExtendableAbstract<?>) pFromValue;

    if (fExtensionsCount > 0) {
      throw new ScException("Merge extendable value not implemented.");
    }

    if (vFrom.fExtensionsCount > 0) {
      fExtensionsCount = vFrom.fExtensionsCount;
      fExtensions = new IValue[fExtensionsCount];
      for (int i = 0; i < fExtensionsCount; i++) {
        fExtensions[i] = vFrom.fExtensions[i].copy(this, pObjective);
      }
    }

    setDirty();
    return (RET) this;
  }

  /**
   * Layout is a dynamic-length int count followed by one value per extension, and readExtandable
   * expects this same order.
   */
  protected void writeExtandable(IStructWriter pWriter) {
    unmarshall();
    pWriter.info("countExtensions");
    pWriter.addAsIntDynLength(fExtensionsCount);
    if (fExtensionsCount > 0) {
      for (int i = 0; i < fExtensionsCount; i++) {
        pWriter.addAsValueOrNull(fExtensions[i]);
      }
    }
  }

  /**
   * This value is pushed as owner only when it is not already on top of the reader's owner stack,
   * and the pop is conditional on the same flag, so the stack is left as it was found.
   */
  protected void readExtandable(StructReader pReader) {
    fExtensionsCount = pReader.getAsIntDynLength();
    if (fExtensionsCount > 0) {
      fExtensions = new IValue[fExtensionsCount];
      boolean vPushOwner = pReader.peekOwner() != this;
      if (vPushOwner) pReader.pushOwner(this);
      for (int i = 0; i < fExtensionsCount; i++) {
        fExtensions[i] = pReader.getAsValue();
      }
      if (vPushOwner) pReader.popOwner();
    }
  }

  protected IValueVisitor.Result acceptExtandable(IValueVisitor pVisitor) {
    if (fExtensionsCount > 0) {
      for (int i = 0; i < fExtensionsCount; i++) {
        if (fExtensions[i].accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      }
    }
    return IValueVisitor.Result.gotoNext;
  }

  protected void onEventExtandable(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    if (pForceUnmarshall) unmarshall();
    if (fExtensionsCount > 0) {
      for (int i = 0; i < fExtensionsCount; i++) {
        fExtensions[i].onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      }
    }
  }

  /**
   * Called at the start of every public accessor, so a subclass that loads lazily only needs to
   * override this method.
   */
  public void unmarshall() {
    // pas d'impl dans le cas de ValueExtendableAbstract qui ne sont pas a chargement lazy
  }

  /**
   * The removed extension goes into the first null slot of the deleted list, which starts at
   * fExtensionsCount + 5 slots and grows by 5 when full. Example: with count 3 and pIdx 0, the
   * count becomes 2 and slots 1..2 shift down to 0..1.
   */
  private void deleteExt(int pIdx) {
    if (fDeletedExtensions == null) {
      fDeletedExtensions = new IValue[fExtensionsCount + 5];
    }
    int j = 0;
    for (; j < fDeletedExtensions.length; j++) {
      if (fDeletedExtensions[j] == null) {
        fDeletedExtensions[j] = fExtensions[pIdx];
        break;
      }
    }
    if (j == fDeletedExtensions.length) {
      IValue<?>[] vNew = new IValue[fDeletedExtensions.length + 5];
      System.arraycopy(fDeletedExtensions, 0, vNew, 0, fDeletedExtensions.length);
      vNew[fDeletedExtensions.length] = fExtensions[pIdx];
      fDeletedExtensions = vNew;
    }
    // The count is decremented before the comparison, so the shift happens only when the removed
    // slot was not the last one in use.
    if (pIdx < --fExtensionsCount) {
      System.arraycopy(fExtensions, pIdx + 1, fExtensions, pIdx, (fExtensionsCount - pIdx));
    } else {
      // on supprime le dernier element
      fExtensions[pIdx] = null;
    }
  }

  /**
   * The array starts with 5 slots and grows by 5 each time it is full, for example from 5 to 10
   * when the sixth extension is added.
   */
  private <E extends IValue<?>> void appendExt(E pValue) {
    if (fExtensions == null) {
      fExtensions = new IValue[5];
    } else if (fExtensions.length == fExtensionsCount) {
      IValue<?>[] vNew = new IValue[fExtensionsCount + 5];
      System.arraycopy(fExtensions, 0, vNew, 0, fExtensionsCount);
      fExtensions = vNew;
    }
    fExtensions[fExtensionsCount++] = pValue;
  }

}
