/*
 * Wraps a collection value whose stored form is either an inline value built by the config's
 * inline struct or a ValueSubRecord whose record holds that inline value, and moves between the
 * two forms at persist time according to size thresholds. fWrapped holds the current form; getPojo
 * looks through the sub-record when needed, so callers get the plain collection in both forms. The
 * constructors and readValue fill fWrapped, onPersist and copyFrom may replace it, and accept,
 * onEvent and writeValue pass through to it. The struct given to the constructors must also
 * implement IBigableCollectionConfig, because getConfig casts it.
 */
package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueSubRecord;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueNull;
import eu.velvevo.orient.recordstruct.struct.IBigableCollectionConfig;
import eu.velvevo.orient.recordstruct.types.TypesBase;

import java.util.Collection;

/**
 * Permet de gérer dynamiquement une value qui peut être sous plusieurs formes :
 * <ul>
 * <li>inline (sous la forme <code>struct.toValue(...)</code>).
 * <li>un sous record.
 * </ul>
 * Cela implique que si on a accès à la valeur sous-jacente, il faut aussi transformer la valeur.
 *
 * @param <C>
 *          Type de la collection
 * @param <E>
 *          Type des éléments de la collection
 */
public abstract class ValueBigableCollectionAbstract<C extends Collection<E>, E> extends ValueUpdatableAbstract<C> {
  /**
   * Struct of this value; getConfig casts it to IBigableCollectionConfig to reach the thresholds
   * and the inline struct.
   */
  protected IStruct<? extends ValueBigableCollectionAbstract<C, E>> fStruct;
  /**
   * Current form: the inline collection value, or a ValueSubRecord whose record value is that
   * inline value.
   */
  protected IValue<?> fWrapped;

  protected ValueBigableCollectionAbstract() {}

  protected ValueBigableCollectionAbstract(IStruct<? extends ValueBigableCollectionAbstract<C, E>> pStruct, IValueOwnerAware pOwner) {
    super(pOwner);
    fStruct = pStruct;
    // A new value starts in inline form, with an empty collection owned by this.
    fWrapped = createNewInlineCollection(null);
  }

  protected ValueBigableCollectionAbstract(IStruct<? extends ValueBigableCollectionAbstract<C, E>> pStruct, Collection pPojo, IValueOwnerAware pOwner) {
    super(pOwner);
    fStruct = pStruct;
    fWrapped = createNewInlineCollection(pPojo);
  }

  protected ValueBigableCollectionAbstract(IStruct<? extends ValueBigableCollectionAbstract<C, E>> pStruct, StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    super(pOwner, false);
    // fStruct must be set before readValue, because readValue can call createNewInlineCollection,
    // which goes through getConfig.
    fStruct = pStruct;
    readValue(pReader, true);
  }

  @Override
  public IStruct<? extends ValueBigableCollectionAbstract> getStruct() {
    return fStruct;
  }

  @SuppressWarnings("unchecked")
  @Override
  public C getPojo() {
    // In sub-record form the wrapped pojo is a record, and the collection is that record's own
    // pojo.
    if (fWrapped.getStruct() == TypesBase.SUBRECORD) {
      return (C)((IRecordStruct<?>)fWrapped.getPojo()).getPojo();
    } else {
      return (C)fWrapped.getPojo();
    }
  }

  public boolean isSubRecord() {
    return fWrapped.getStruct() == TypesBase.SUBRECORD;
  }

  public boolean isEmpty() {
    if (isSubRecord()) {
      return false; // Un sous record n'est créé que pour une collection non vide
    } else {
      return getPojo().isEmpty();
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<C>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    ValueBigableCollectionAbstract<C, E> vFrom = (ValueBigableCollectionAbstract<C, E>)pFromValue;
    // The source's wrapped form is copied with this as the new owner, so the copy keeps the
    // source's form, inline or sub-record.
    fWrapped = vFrom.fWrapped.copy(this, pObjective);
    return (RET)this;
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // A value that is neither removed nor dirty has nothing to persist and keeps its form.
    if (!pRemovedValue && !fDirty) {
      return;
    }
    if (fDirty) {
      fDirty = false;
    }
    if (pRemovedValue) {
      // On removal the event goes to the wrapped form, so a sub-record gets the chance to clean up
      // its own record.
      if (fWrapped != null) {
        fWrapped.onPersist(pStep, pRecord, true);
      }
    } else {
      if (fWrapped instanceof ValueSubRecord) {
        // Example: with a thresholdToInline of 10, a sub-record holding 9 elements goes back
        // inline; the inner value is taken out of the record, attached to this, and the record is
        // deleted.
        if (getPojo().size() < getConfig().getThresholdToInline()) {
          // The switch creates or deletes a record, so a transaction is required first.
          getDb().enforceTransaction();
          IRecordStruct<IValue<?>> vSubRec = ((ValueSubRecord)fWrapped).getPojo();
          fWrapped = vSubRec.getValue();
          fWrapped.attach(this);
          vSubRec.delete();
        }
      } else {
        Collection<E> vCollection = getPojo();
        // Example: with a thresholdFromInline of 100, an inline collection of 101 elements moves
        // into a new sub-record that is saved at once; at exactly 100 it stays inline.
        if (vCollection.size() > getConfig().getThresholdFromInline()) {
          getDb().enforceTransaction();
          ValueSubRecord vNewValueRecord = new ValueSubRecord(this);
          IRecordStruct<IValue<?>> vNewRec = vNewValueRecord.getPojo();
          vNewRec.setValue(fWrapped);
          vNewValueRecord.saveSubRecord();
          fWrapped = vNewValueRecord;
        }
      }
      // Runs after any switch, so the persist reaches whichever form is current.
      fWrapped.onPersist(pStep, pRecord, false);
    }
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

  protected IValue<?> createNewInlineCollection(Collection<?> pPojo) {
    return getConfig().getStructInline().toValue(pPojo, this);
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // Longueur fixe pour un sous record, sinon longueur maximale sur 21 bits
    pWriter.startValue(getStruct(), fWrapped instanceof ValueSubRecord ? 16 : 2097151);
    fWrapped.writeValue(pWriter);
    pWriter.endValue(getStruct());
  }

  protected void readValue(StructReader pReader, boolean pInitFromDb) {
    pReader.pushOwner(this);
    // The wrapped value is read while this is pushed on the reader as owner, so the value built
    // from the stream is owned by this.
    fWrapped = pReader.getAsValue();
    pReader.popOwner();
    // A stored null becomes an empty inline collection, so after reading fWrapped is never
    // ValueNull.
    if (fWrapped == ValueNull.NULL) {
      fWrapped = createNewInlineCollection(null);
    }
    // Data just read from the database matches what is stored, so the dirty flag is cleared.
    if (pInitFromDb) {
      fDirty = false;
    }
  }
}
