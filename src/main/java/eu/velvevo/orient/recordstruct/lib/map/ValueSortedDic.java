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
 * Dictionary with String keys kept in the order of the struct comparator; the views it returns are
 * read only so changes go through this value.
 */
public class ValueSortedDic<V extends IValue<?>> extends ValueDictionary<V> implements SortedMap<String, V> {

  /**
   * Constructeur permettant de créer une valeur non marshallée à partir d'une {@link Map} java ordinaire.
   *
   * <p>Les clés et les valeurs doivent être exprimables par {@link StructProvider#findStruct(Object)}.</p>
   *
   * @param pValue La Map java ordinaire.
   * @param pOwner Le propriétaire de la valeur.
   */
  public ValueSortedDic(Map<?, ?> pValue, IValueOwnerAware pOwner) {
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
  protected ValueSortedDic(StructReader pBuffer, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pBuffer, pPosition, pLen, pOwner);
  }

  /**
   * Constructeur d'une valeur non marshallée pour la classe {@link ValueSortedDic}.
   * <p>
   * Ce constructeur est à utiliser directement par les classes spécialisés sur celà.
   * </p>
   *
   * @param pOwner Le propriétaire de la valeur.
   */
  public ValueSortedDic(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  @Override
  public StructSortedDic getStruct() {
    return TypesBase.SORTED_DICTIONARY;
  }

  @Override
  public Comparator<? super String> comparator() {
    return getUnderlying().comparator();
  }

  @Override
  public SortedMap<String, V> subMap(String pFromKey, String pToKey) {
    // The view is read only so writes cannot bypass attach and dirty tracking.
    return Collections.unmodifiableSortedMap(getUnderlying().subMap(pFromKey, pToKey));
  }

  @Override
  public SortedMap<String, V> headMap(String pToKey) {
    return Collections.unmodifiableSortedMap(getUnderlying().headMap(pToKey));
  }

  @Override
  public SortedMap<String, V> tailMap(String pFromKey) {
    return Collections.unmodifiableSortedMap(getUnderlying().tailMap(pFromKey));
  }

  @Override
  public String firstKey() {
    // Throws NoSuchElementException when the dictionary is empty, like any SortedMap.
    return getUnderlying().firstKey();
  }

  @Override
  public String lastKey() {
    return getUnderlying().lastKey();
  }

  @Override
  protected void createUnderlying() {
    // The comparator comes from the struct, so the stored order follows the type and not the keys'
    // natural order.
    this.fPojo = new RecordableTreeMap<>(getStruct().getComparator());
  }

  @Override
  protected void createUnderlying(int pDefaultSize) {
    // Ignoré
    this.fPojo = new RecordableTreeMap<>(getStruct().getComparator());
  }

  @Override
  protected SortedMap<String, V> getUnderlying() {
    // The cast holds because both createUnderlying methods build a RecordableTreeMap.
    return (SortedMap<String, V>)super.getUnderlying();
  }
}
