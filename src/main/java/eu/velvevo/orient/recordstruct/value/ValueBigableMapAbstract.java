/*
 * Wraps a map value stored in one of three forms, inline, a ValueSubRecord holding the inline
 * value, or a ValueRefSharedTreeMap, and picks the form from the map size and the thresholds of
 * the config. checkSwitchImpl does the switching; it runs on every persist that is not a removal
 * and also when the owned sub-record reports a save through onOwnedValueEvent. getPojo looks
 * through the sub-record so callers always get the map, and accept, onEvent and writeValue pass
 * through to fWrapped. A value made with the no-arg constructor is set up later through
 * initFromPojo or initFromStream from IValueInitable. The struct must also implement
 * IBigableCollectionConfig, because getConfig casts it.
 */
package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.orient.manager.sharedtree.ValueRefSharedTreeMap;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueSubRecord;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueNull;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.IBigableCollectionConfig;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.types.TypesTree;

import java.util.Map;

/**
 * Permet de gérer dynamiquement une map en 3 formats :
 * <ul>
 * <li>inline (sous la forme <code>struct.toValue(...)</code>).
 * <li>un sous record
 * <li>un sharedTree
 * </ul>
 * Cela implique que si on a accès à la valeur sous-jacente, il faut aussi transformer la valeur.
 *
 * @param <M>
 *          Type de la map
 * @param <K>
 *          Type des clés
 * @param <V>
 *          Type des valeurs
 */
public abstract class ValueBigableMapAbstract<M extends Map<K, V>, K, V> extends ValueUpdatableAbstract<M> implements IValueInitable {

  protected IStruct<? extends ValueBigableMapAbstract<M, K, V>> fStruct;
  /**
   * Current form: inline map value, ValueSubRecord, or ValueRefSharedTreeMap; replaced by
   * checkSwitchImpl, copyFrom and readValue.
   */
  protected IValue<?> fWrapped;

  protected ValueBigableMapAbstract() {}

  protected ValueBigableMapAbstract(IStruct<? extends ValueBigableMapAbstract<M, K, V>> pStruct, IValueOwnerAware pOwner) {
    super(pOwner);
    fStruct = pStruct;
    fWrapped = createNewInlineMap(null);
  }

  protected ValueBigableMapAbstract(IStruct<? extends ValueBigableMapAbstract<M, K, V>> pStruct, Map pPojo, IValueOwnerAware pOwner) {
    super(pOwner);
    fStruct = pStruct;
    fWrapped = createNewInlineMap(pPojo);
  }

  protected ValueBigableMapAbstract(IStruct<? extends ValueBigableMapAbstract<M, K, V>> pStruct, StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    super(pOwner, false);
    fStruct = pStruct;
    // fStruct is set first because readValue reaches the config through getConfig.
    readValue(pReader, true);
  }

  @Override
  public IStruct<? extends ValueBigableMapAbstract> getStruct() {
    return fStruct;
  }

  @SuppressWarnings("unchecked")
  @Override
  public M getPojo() {
    // Only the sub-record form needs unwrapping; the inline and shared tree forms return the map
    // as their own pojo.
    if (fWrapped.getStruct() == TypesBase.SUBRECORD) {
      return (M)((IRecordStruct<?>)fWrapped.getPojo()).getPojo();
    } else { // Inline ou sharedTree
      return (M)fWrapped.getPojo();
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<M>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    ValueBigableMapAbstract<M, K, V> vFrom = (ValueBigableMapAbstract<M, K, V>)pFromValue;
    // The copy keeps the source's form, since it is the source's wrapped value that is copied,
    // with this as owner.
    fWrapped = vFrom.fWrapped.copy(this, pObjective);
    return (RET)this;
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // The flag is saved before it is cleared, so the wrapped form is still persisted when only a
    // switch, and no edit, happened.
    boolean vHasChanged = fDirty;
    if (fDirty) {
      fDirty = false;
    }
    if (pRemovedValue) {
      if (fWrapped != null) {
        fWrapped.onPersist(pStep, pRecord, true);
      }
    } else {
      // Form switching is checked on every non-removal persist, even if the value is not dirty;
      // the wrapped form is persisted only if the value changed or switched.
      vHasChanged |= checkSwitchImpl(pStep, pRecord);
      if (vHasChanged) {
        fWrapped.onPersist(pStep, pRecord, false);
      }
    }
  }

  /**
   * Returns true when fWrapped has been replaced by a new form. The branch is chosen by the
   * current form, and each switch builds the new form before it destroys the old one through
   * onPersist(true).
   */
  protected boolean checkSwitchImpl(PersistEvent pStep, IRecordStruct<?> pRecord) {
    boolean vHasChanged = false;
    int vSize = getPojo().size();
    IBigableCollectionConfig vConfig = getConfig();
    if (fWrapped.getStruct() == TypesBase.SUBRECORD) {
      // Example: with a thresholdToInline of 10, a sub-record with 9 entries has its inner value
      // copied for a move into this, and the old sub-record is then destroyed.
      if (vSize < vConfig.getThresholdToInline()) {
        getDb().enforceTransaction();
        IRecordStruct<IValue<?>> vSubRec = ((ValueSubRecord)fWrapped).getPojo();
        IValue<?> vNewWrapped = vSubRec.getValue().copy(this, CopyObjective.forMove);
        // On détruit l'ancien, qui va détruire l'ancien wrapped (via onPersist(true))
        // (on suppose qu'il y ai seulement une value induite dans le subrecord)
        fWrapped.onPersist(pStep, pRecord, true);
        fWrapped = vNewWrapped;
        vHasChanged = true;
      } else if (vSize > vConfig.getThresholdToTree()) {
        // Without a tree struct in the config, a large sub-record stays a sub-record.
        if (vConfig.getStructTree() != null) {
          // On passe en sharedTree
          ValueRefSharedTreeMap<K, V> vNewValueRecord = new ValueRefSharedTreeMap<K, V>(this).setStructTree(vConfig.getStructTree());
          // Entries are copied before fWrapped is replaced, because getPojo still reads them from
          // the old form.
          vNewValueRecord.getPojo().putAll(getPojo());
          // On détruit l'ancien, qui va détruire l'ancien wrapped (via onPersist(true))
          fWrapped.onPersist(pStep, pRecord, true);
          fWrapped = vNewValueRecord;
          vHasChanged = true;
        }
      }
    } else if (fWrapped.getStruct() == TypesTree.REF_SHAREDTREE) {
      // Example: with a thresholdFromTree of 500 and a thresholdToInline of 10, a tree of 5
      // entries goes inline, one of 200 goes into a sub-record, and one of 600 stays a tree.
      if (vSize < vConfig.getThresholdFromTree()) {
        if (vSize < vConfig.getThresholdToInline()) {
          getDb().enforceTransaction();
          // On repasse en inline
          IValue<?> vNewWrapped = createNewInlineMap(((ValueRefSharedTreeMap)fWrapped).getPojo());
          fWrapped.onPersist(pStep, pRecord, true);
          fWrapped = vNewWrapped;
          vHasChanged = true;
        } else {
          getDb().enforceTransaction();
          // On repasse en subRecord
          ValueSubRecord vNewValueRecord = new ValueSubRecord(this);
          // The tree's entries are copied into a new inline map, which becomes the record value of
          // the new sub-record.
          IValue<?> vNewWrapped = createNewInlineMap(((ValueRefSharedTreeMap)fWrapped).getPojo());
          vNewValueRecord.getPojo().setValue(vNewWrapped);
          fWrapped.onPersist(pStep, pRecord, true);
          fWrapped = vNewValueRecord;
          vHasChanged = true;
        }
      }
    } else { // fWrapped est inline
      // Passage en sharedTree
      if (vSize > vConfig.getThresholdToTree() && vConfig.getStructTree() != null) {
        // On passe en sharedTree
        ValueRefSharedTreeMap<K, V> vNewValueRecord = new ValueRefSharedTreeMap<K, V>(this).setStructTree(vConfig.getStructTree());
        vNewValueRecord.getPojo().putAll(getPojo());
        // On détruit l'ancien, qui va détruire l'ancien wrapped (via onPersist(true))
        fWrapped.onPersist(pStep, pRecord, true);
        fWrapped = vNewValueRecord;
        vHasChanged = true;
      } else if (vSize > vConfig.getThresholdFromInline()) { // Sinon passage en subRecord
        getDb().enforceTransaction();
        ValueSubRecord vNewValueRecord = new ValueSubRecord(this);
        IRecordStruct<IValue<?>> vNewRec = vNewValueRecord.getPojo();
        // The existing inline value is moved into the new record as it is, not copied.
        vNewRec.setValue(fWrapped);
        fWrapped = vNewValueRecord;
        vHasChanged = true;
      }
    }
    return vHasChanged;
  }

  @Override
  public Object onOwnedValueEvent(String pEvent, IValue pOwnedValue, Object pParams) {
    if (pEvent == "saveSubRecord") {
      // Before the owned sub-record is saved, the size check runs as an update on the owner
      // record; if the form switched, FALSE is returned to the sender, otherwise null.
      if (checkSwitchImpl(PersistEvent.onUpdate, getOwnerRecord())) {
        return Boolean.FALSE;
      }
    }
    return null;
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    // This value is visited first; only a gotoNext result goes on into the wrapped form.
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if (vResult == IValueVisitor.Result.gotoNext) {
      vResult = fWrapped.accept(pVisitor);
    }
    return vResult.returnResult();
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    fWrapped.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }

  protected IBigableCollectionConfig getConfig() {
    return (IBigableCollectionConfig)fStruct;
  }

  public boolean isSubRecord() {
    return fWrapped.getStruct() == TypesBase.SUBRECORD;
  }

  public boolean isSubTree() {
    return fWrapped.getStruct() == TypesTree.REF_SHAREDTREE;
  }

  public boolean isEmpty() {
    if (isSubRecord() || isSubTree()) {
      return false; // Un sous record ou un SharedTree n'est créé que pour une map non vide
    } else {
      return getPojo().isEmpty();
    }
  }

  protected IValue<?> createNewInlineMap(Map<?, ?> pPojo) {
    return getConfig().getStructInline().toValue(pPojo, this);
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // Example: a form with a predefined length of 16 is written with 16; a form with none (0 or
    // less) gets the 21-bit maximum, 2097151.
    pWriter.startValue(getStruct(), fWrapped.getStruct().getPredefinedLength() > 0 ? fWrapped.getStruct().getPredefinedLength() : 2097151);
    fWrapped.writeValue(pWriter);
    pWriter.endValue(getStruct());
  }

  protected void readValue(StructReader pReader, boolean pInitFromDb) {
    pReader.pushOwner(this);
    fWrapped = pReader.getAsValue();
    pReader.popOwner();
    // A stored null becomes an empty inline map; a shared tree that has been read gets its tree
    // struct from the config here.
    if (fWrapped == ValueNull.NULL) {
      fWrapped = createNewInlineMap(null);
    } else if (isSubTree()) {
      ((ValueRefSharedTreeMap<?, ?>)fWrapped).setStructTree(getConfig().getStructTree());
    }
    if (pInitFromDb) {
      // Data just read from the database matches what is stored, so the dirty flag is cleared.
      fDirty = false;
    }
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // fStruct is set before the pojo check, so even a rejected call leaves the struct set; only a
    // null pojo is accepted, and it yields an empty inline map.
    fStruct = (IStruct<? extends ValueBigableMapAbstract<M, K, V>>)pStruct;
    // On ne devrait être en Init que si nous venons de créer une value en inline
    if (pPojo != null) {
      throw new ConversionException(pStruct, pPojo);
    }
    fWrapped = createNewInlineMap(null);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    // The struct must be in place before readValue, which reaches it through getConfig.
    fStruct = (IStruct<? extends ValueBigableMapAbstract<M, K, V>>)pStruct;
    readValue(pReader, pInitFromDb);
  }
}
