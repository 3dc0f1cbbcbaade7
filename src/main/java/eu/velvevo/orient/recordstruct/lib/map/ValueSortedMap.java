package eu.velvevo.orient.recordstruct.lib.map;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.utils.collection.RecordableTreeMap;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.SortedMap;

/**
 * Extension de ValueMap qui devient une map triée.
 */
public class ValueSortedMap<K extends IValue<?>, V extends IValue<?>> extends ValueMap<K, V> implements SortedMap<K, V> {

  /**
   * Constructeur permettant de créer une valeur non marshallée à partir d'une {@link Map} java ordinaire.
   *
   * <p>Les clés et les valeurs doivent être exprimables par {@link StructProvider#findStruct(Object)}.</p>
   *
   * @param pValue La Map java ordinaire.
   * @param pOwner Le propriétaire de la valeur.
   */
  public ValueSortedMap(Map<?, ?> pValue, IValueOwnerAware pOwner) {
    super(pValue, pOwner);
  }

  /**
   * Constructeur générique à partir d'un {@link StructReader}.
   * Permet de créer une map dans l'état "non lu".
   *
   * @param pBuffer Le buffer de lecture.
   * @param pLen    La taille de la valeur.
   * @param pOwner  Le propriétaire de la valeur.
   */
  public ValueSortedMap(StructReader pBuffer, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pBuffer, pPosition, pLen, pOwner);
  }

  /**
   * Constructeur d'une valeur non marshallée pour la classe {@link ValueSortedMap}.
   * <p>
   * Ce constructeur est à utiliser directement par les classes spécialisés sur celà.
   * </p>
   *
   * @param pOwner Le propriétaire de la valeur.
   */
  public ValueSortedMap(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  @Override
  public StructSortedMap getStruct() {
    return TypesBase.SORTED_MAP;
  }

  @Override
  public Comparator<? super K> comparator() {
    return getUnderlying().comparator();
  }

  @Override
  public SortedMap<K, V> subMap(K pFromKey, K pToKey) {
    // The view is read only so writes cannot bypass attach and dirty tracking.
    return Collections.unmodifiableSortedMap(getUnderlying().subMap(pFromKey, pToKey));
  }

  @Override
  public SortedMap<K, V> headMap(K pToKey) {
    return Collections.unmodifiableSortedMap(getUnderlying().headMap(pToKey));
  }

  @Override
  public SortedMap<K, V> tailMap(K pFromKey) {
    return Collections.unmodifiableSortedMap(getUnderlying().tailMap(pFromKey));
  }

  @Override
  public K firstKey() {
    // Throws NoSuchElementException when the map is empty.
    return getUnderlying().firstKey();
  }

  @Override
  public K lastKey() {
    return getUnderlying().lastKey();
  }

  @Override
  protected void createUnderlying() {
    // The comparator comes from the struct, so the stored order follows the type.
    this.fPojo = new RecordableTreeMap<>(getStruct().getComparator());
  }

  @Override
  protected void createUnderlying(int pDefaultSize) {
    // Ignoré
    this.fPojo = new RecordableTreeMap<>(getStruct().getComparator());
  }

  @Override
  protected SortedMap<K, V> getUnderlying() {
    // The cast holds because both createUnderlying methods build a RecordableTreeMap.
    return (SortedMap<K, V>)super.getUnderlying();
  }

}
