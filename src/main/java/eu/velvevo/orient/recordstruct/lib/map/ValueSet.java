package eu.velvevo.orient.recordstruct.lib.map;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.IValueVisitor.Result;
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

/**
 * Set of values backed by a recordable tree set, so elements are kept in sorted order and removals
 * since the last save can be tracked.
 */
public class ValueSet<E extends IValue<?>> extends ValueCollectionAbstract<Set<E>, E> implements Set<E> {

  /**
   * Constructeur d'une valeur non marshallée pour la classe {@link ValueSet}.
   * <p>
   * Ce constructeur est à utiliser directement par les classes spécialisés sur celà.
   * </p>
   *
   * @param pOwner Le propriétaire de la valeur.
   */
  public ValueSet(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  /**
   * Constructeur permettant de créer une valeur non marshallée à partir d'une collection java ordinaire.
   *
   * <p>Les éléments de la collection doivent être exprimables par {@link StructProvider#findStruct(Object)}.</p>
   *
   * @param pValue Collection source.
   */
  public ValueSet(Collection<?> pValue, IValueOwnerAware pOwner) {
    super(pOwner);
    // Unlike ValueMap, a null collection is not allowed here and throws.
    createUnderlying();
    for(Object vItem : pValue) {
      fPojo.add((E)(IValue<?>)StructProvider.findStruct(vItem).toValue(vItem, this));
    }
  }

  /**
   * Constructeur générique à partir d'un {@link StructReader}.
   * Permet de créer un set dans l'état "non lu".
   *
   * @param pBuffer Le buffer de lecture.
   * @param pLen    La taille de la valeur.
   * @param pOwner  Le propriétaire de la valeur.
   */
  protected ValueSet(StructReader pBuffer, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pBuffer, pPosition, pLen, pOwner);
  }

  @Override
  public IStruct getStruct() {
    return TypesBase.SET;
  }

  @Override
  public void clear() {
    // An empty set is left clean, so clearing it does not force a save.
    if (getUnderlying().size() == 0) {
      return;
    }
    this.setDirty();
    fPojo.clear();
  }

  @Override
  public boolean add(E pE) {
    // Marked dirty even when the element is already present and nothing changes.
    this.setDirty();
    // The element is attached before insertion so it is owned by this set.
    return getUnderlying().add((E) pE.attach(this));
  }

  @Override
  public boolean addAll(Collection<? extends E> pC) {
    this.setDirty();
    for(E vE : pC) {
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
    // Iterator non modifiable...
    return Collections.unmodifiableSet(getUnderlying()).iterator();
  }

  @Override
  public boolean retainAll(Collection<?> pC) {
    // Dirty seulement si le set a été modifié
    if (getUnderlying().retainAll(pC)) {
      this.setDirty();
      return true;
    }
    return false;
  }

  @Override
  public <RET extends IValue<Set<E>>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    // The source must be a ValueSet; copies go through add, so they are attached and the set
    // becomes dirty.
    ValueSet<E> vFrom = (ValueSet<E>)pFromValue;
    for(E vValue : vFrom.getUnderlying()) {
      this.add((E) vValue.copy(this, pObjective));
    }
    return (RET)this;
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Inutile...
    if (!pRemovedValue && !fDirty)
      return;
    if (fDirty) {
      fDirty = false;
    }

    // On applique le modèle pour la suppression ici on ne va pas le faire sur le unmarshall de chaque sous valeur...
    if (fPojo != null) {
      // On parcourt les entrées originales supprimées
      Iterator<E> vIt = ((IRecordableSet<E>)fPojo).getRemovedOriginalEntries();
      while(vIt.hasNext()) {
        E vEntry = vIt.next();
        vEntry.onPersist(pStep, pRecord, true);
      }
    }

    // A removed set is unmarshalled so that every element, even unread ones, is marked removed.
    if (pRemovedValue) {
      unmarshall();
      Iterator<E> vIt = getUnderlying().iterator(); // On le fait dans le Set pour être tranquille
      while(vIt.hasNext()) {
        E vEntry = vIt.next();
        vEntry.onPersist(pStep, pRecord, true);
      }
    } else if (fPojo != null) {
      // On le fait dans le pojo pour être tranquille
      Iterator<E> vIt = fPojo.iterator();
      while(vIt.hasNext()) {
        E vEntry = vIt.next();
        vEntry.onPersist(pStep, pRecord, false);
      }
    }
    markAsSaved();
  }

  @Override
  public Result accept(IValueVisitor pVisitor) {
    Result vResult = pVisitor.visitValue(this);
    if (vResult == Result.gotoNext) {
      for(E vItem : getUnderlying()) {
        if (vItem.accept(pVisitor) == Result.stopVisiting)
          return Result.stopVisiting;
      }
    }
    return vResult.returnResult();
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    if (fReader != null && !pForceUnmarshall) {
      return;
    }
    for(E vItem : getUnderlying()) {
      vItem.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
  }

  @Override
  public Object onOwnedValueEvent(String pEvent, IValue pOwnedValue, Object pParams) {
    // A child asking to be removed is taken out of this set; any other event is ignored and
    // returns null.
    if (pEvent.equals("removeThisValue"))
      return remove(pOwnedValue);
    else
      return null;
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    // Le nombre d'éléments
    pWriter.startValue(this.getStruct(), 2097151);
    // The count precedes the elements so readFromStream knows how many to read.
    pWriter.addAsIntDynLength(getUnderlying().size());
    // Puis les éléments
    for(E vEntry : getUnderlying()) {
      vEntry.writeValue(pWriter);
    }
    pWriter.endValue(this.getStruct());
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen) {
    createUnderlying();
    int vSize = pReader.getAsIntDynLength();

    pReader.pushOwner(this);
    for(int i = 0; i < vSize; i++) {
      fPojo.add((E)pReader.getAsValue());
    }
    pReader.popOwner();
    // Started after loading so the read elements count as originals.
    startRecording();
  }

  @Override
  protected void createUnderlying() {
    this.fPojo = new RecordableTreeSet<>();
  }

  /**
   * Clears the change record and starts a new one, so removals are counted from the last save.
   */
  protected void markAsSaved() {
    if (fPojo != null) {
      final IRecordableSet<E> vPojo = (IRecordableSet<E>)fPojo;
      vPojo.resetRecording();
      vPojo.startRecording();
    }
  }

  /**
   * Ne le fait que si un pojo a été initialisé...
   */
  protected void startRecording() {
    if (fPojo != null) {
      ((IRecordableSet<E>)fPojo).startRecording();
    }
  }
}
