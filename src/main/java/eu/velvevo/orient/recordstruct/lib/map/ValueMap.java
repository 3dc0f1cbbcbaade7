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
import eu.velvevo.orient.recordstruct.value.ValueMapAbstract;
import eu.velvevo.orient.utils.collection.IRecordableMap;
import eu.velvevo.orient.utils.collection.IRecordableMapEntry;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Map générique non triée.
 */
public class ValueMap<K extends IValue<?>, V extends IValue<?>> extends ValueMapAbstract<Map<K, V>, K, V> {

  /**
   * Constructeur permettant de créer une valeur non marshallée à partir d'une {@link Map} java ordinaire.
   *
   * <p>Les clés et les valeurs doivent être exprimables par {@link StructProvider#findStruct(Object)}.</p>
   *
   * @param pValue La Map java ordinaire.
   * @param pOwner Le propriétaire de la valeur.
   */
  public ValueMap(Map<?, ?> pValue, IValueOwnerAware pOwner) {
    // A null source map leaves the underlying map uncreated, so the value starts with no pojo
    // until something forces one.
    super(pOwner);
    if (pValue != null) {
      createUnderlying(pValue.size());
      for(Entry<?, ?> vEntry : pValue.entrySet()) {
        Object vValue = vEntry.getValue();
        // Keys are always converted; a null value stays null instead of going through findStruct,
        // so null map values are kept as entries.
        fPojo.put( //
          (K)(IValue<?>)StructProvider.findStruct(vEntry.getKey()).toValue(vEntry.getKey(), this), //
          (V)(vValue != null ? (IValue<?>)StructProvider.findStruct(vValue).toValue(vValue, this) : null));
      }
    }
  }

  /**
   * Constructeur générique à partir d'un {@link StructReader}.
   * Permet de créer une map dans l'état "non lu".
   *
   * @param pBuffer Le buffer de lecture.
   * @param pLen    La taille de la valeur.
   * @param pOwner  Le propriétaire de la valeur.
   */
  protected ValueMap(StructReader pBuffer, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pBuffer, pPosition, pLen, pOwner);
  }

  /**
   * Constructeur d'une valeur non marshallée pour la classe {@link ValueMap}.
   * <p>
   * Ce constructeur est à utiliser directement par les classes spécialisés sur celà.
   * </p>
   *
   * @param pOwner Le propriétaire de la valeur.
   */
  public ValueMap(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  @Override
  public IStruct getStruct() {
    return TypesBase.MAP;
  }

  /**
   * Equivalent supporté à {@link #put(IValue, IValue)} directement avec des valeurs POJO non {@link IValue}.
   * Les valeurs POJO seront converties en valeur OrientRecord
   * grâce à {@link StructProvider#newValue(Object, IValueOwnerAware)}.
   *
   * @param pKey   Le POJO pour la clé de l'objet java.
   * @param pValue Le POJO java. Peut être null.
   * @return La valeur précédente pour la clé ou null si pas de valeur.
   */
  public V putPojo(Object pKey, Object pValue) {
    // Goes straight to the parent put, so the attach step of the override is not run here; the new
    // values are already built with this map as owner.
    return super.put( //
        (K)StructProvider.newValue(pKey, this), //
        pValue != null ? (V)StructProvider.newValue(pValue, this) : null);
  }

  @Override
  public V put(K pKey, V pValue) {
    // Both key and value must point to this map as owner before insertion; only the value may be
    // null.
    pKey.attach(this);
    if (pValue != null) {
      pValue.attach(this);
    }
    return super.put(pKey, pValue);
  }

  /**
   * Equivalent supporté à {@link #putAll(Map)} directement avec des valeurs POJO non {@link IValue}.
   * Les valeurs POJO seront converties en valeur OrientRecord
   * grâce à {@link StructProvider#newValue(Object, IValueOwnerAware)}.
   *
   * <p>Les élements de pMap doivent respecter les contraintes définies dans {@link #putPojo(Object, Object)}</p>
   *
   * @param pMap La Map contenant les POJO java.
   */
  public void putAllPojo(Map<Object, Object> pMap) {
    // Like putPojo, each entry goes straight to the parent put with values already owned by this
    // map; a null pMap throws.
    for(Entry<?, ?> vEntry : pMap.entrySet()) {
      super.put( //
        (K)StructProvider.newValue(vEntry.getKey(), this), //
        vEntry.getValue() != null ? (V)StructProvider.newValue(vEntry.getValue(), this) : null);
    }
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> pM) {
    // Every element is attached first, then the whole map is handed to the parent in one call.
    for(Entry<? extends K, ? extends V> vEntry : pM.entrySet()) {
      vEntry.getKey().attach(this);
      if (vEntry.getValue() != null) {
        vEntry.getValue().attach(this);
      }
    }
    super.putAll(pM);
  }

  @Override
  public <RET extends IValue<Map<K, V>>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    // The source must be a ValueMap, otherwise the cast fails; entries are deep copied and added
    // through put, so copies get attached to this map.
    ValueMap<K, V> vFrom = (ValueMap<K, V>)pFromValue;
    for(Entry<K, V> vEntry : vFrom.getUnderlying().entrySet()) {
      this.put( //
          (K) vEntry.getKey().copy(this, pObjective), //
          vEntry.getValue() != null ? (V) vEntry.getValue().copy(this, pObjective) : null);
    }
    return (RET)this;
  }

  /**
   * When nothing is dirty and the value is not being removed there is nothing to propagate, so the
   * method returns at once.
   */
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
      Iterator<Entry<K, V>> vIt = ((IRecordableMap<K, V>)fPojo).getRemovedOriginalEntries();
      // Entries removed since the last save are always told they are removed, whatever else
      // happens below.
      while(vIt.hasNext()) {
        Entry<K, V> vEntry = vIt.next();
        vEntry.getKey().onPersist(pStep, pRecord, true);
        IValue<?> vValue = vEntry.getValue();
        if (vValue != null) {
          vValue.onPersist(pStep, pRecord, true);
        }
      }
    }

    // A removed map must reach every child, even unread ones, so it is unmarshalled first and the
    // original value of each entry is the one marked removed.
    if (pRemovedValue) {
      unmarshall();
      Iterator vIt = getUnderlying().entrySet().iterator(); // On le fait dans map pour être tranquille
      while(vIt.hasNext()) {
        IRecordableMapEntry<K, V> vEntry = (IRecordableMapEntry<K, V>)vIt.next();
        vEntry.getKey().onPersist(pStep, pRecord, true);
        IValue<?> vOriginalValue = vEntry.getOriginalValue();
        if (vOriginalValue != null) {
          vOriginalValue.onPersist(pStep, pRecord, true);
        }
      }
    } else if (fPojo != null) {
      // Only a loaded pojo can hold changes; an unread map keeps its bytes and is skipped.
      Iterator vIt = ((Map)fPojo).entrySet().iterator(); // On le fait dans le pojo pour être tranquille
      while(vIt.hasNext()) {
        IRecordableMapEntry<K, V> vEntry = (IRecordableMapEntry<K, V>)vIt.next();
        vEntry.getKey().onPersist(pStep, pRecord, false);
        IValue<?> vOriginalValue = vEntry.getOriginalValue();
        IValue<?> vValue = vEntry.getValue();
        // Si une valeur a été remplacée, on supprime l'ancienne valeur.
        if (vOriginalValue != null && vOriginalValue != vValue) {
          vOriginalValue.onPersist(pStep, pRecord, true);
        }
        if (vValue != null) {
          vEntry.getValue().onPersist(pStep, pRecord, false);
        }
      }
    }
    // Resets the change record so the next persist only sees later changes.
    markAsSaved();
  }

  @Override
  public Result accept(IValueVisitor pVisitor) {
    Result vResult = pVisitor.visitValue(this);
    // Children are visited only when the visitor asks to go on; a stop from any key or value ends
    // the whole walk at once.
    if (vResult == Result.gotoNext) {
      // On le fait dans map pour être tranquille
      for(Entry<K, V> vEntry : getUnderlying().entrySet()) {
        if (vEntry.getKey().accept(pVisitor) == Result.stopVisiting)
          return Result.stopVisiting;
        V vValue = vEntry.getValue();
        if ((vValue != null) && (vValue.accept(pVisitor) == Result.stopVisiting))
          return Result.stopVisiting;
      }
    }
    return vResult.returnResult();
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // An unread map is left unread unless unmarshalling is forced, so events do not trigger a
    // read.
    if (fReader != null && !pForceUnmarshall) {
      return;
    }
    for(Entry<K, V> vEntry : getUnderlying().entrySet()) {
      vEntry.getKey().onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      V vValue = vEntry.getValue();
      if (vValue != null) {
        vValue.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      }
    }
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    // Le nombre d'éléments
    pWriter.startValue(this.getStruct(), 2097151);
    // The element count comes first so the reader knows how many key and value pairs to read.
    pWriter.addAsIntDynLength(getUnderlying().size());
    // Puis les éléments
    for(Entry<K, V> vEntry : getUnderlying().entrySet()) {
      if (vEntry.getKey().getPojo() == null)
        System.out.println("null!!!!");
      // The reader takes the key before the value, so this order must match readFromStream.
      vEntry.getKey().writeValue(pWriter); // Important : la clé toujours en premier.
      pWriter.addAsValueOrNull(vEntry.getValue()); // Si null pas de sous valeur...
    }
    pWriter.endValue(this.getStruct());
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen) {
    int vSize = pReader.getAsIntDynLength();

    pReader.pushOwner(this);
    // The reader is given this map as owner while the children are built, so they attach to it.
    createUnderlying(vSize);
    for(int i = 0; i < vSize; i++) {
      ((Map)fPojo).put(pReader.getAsValue(), pReader.getAsValueOrNull());
    }
    pReader.popOwner();
    ((IRecordableMap<K, V>)fPojo).startRecording();
  }

}
