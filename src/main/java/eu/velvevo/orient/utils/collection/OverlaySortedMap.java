package eu.velvevo.orient.utils.collection;

import eu.velvevo.commons.util.collections.CollectionUtil;
import eu.velvevo.commons.util.lang.MutableInt;
import eu.velvevo.commons.util.lang.ScException;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Sorted map layered over a wrapped map: changes go into fAddedEntries, fRemovedEntries and
 * fCleared until pushUpdates() writes them to the wrapped map. A key is never in both added and
 * removed: put clears the removal, remove drops the addition. Null values mean absent, so null
 * values are unsupported. The wrapped map must implement IModificationFlag when concurrent checks
 * are on, and have a non-null comparator for iteration.
 */
public class OverlaySortedMap<K,V> extends AbstractMap<K,V> implements SortedMap<K, V>, IModificationFlag {

   protected SortedMap<K, V> fWrappedMap;

   protected SortedMap<K, V> fAddedEntries;

   /**
    * Only keys matter here; values are always stored as null.
    */
   protected SortedMap<K, V> fRemovedEntries;

   /**
    * When true, the wrapped map is ignored and only fAddedEntries is visible.
    */
   protected boolean fCleared = false;

   protected boolean fCheckConcurrentUpdates = false;

   /**
    * Incremented on every change of this overlay, not the wrapped map; returned as its
    * modification flag.
    */
   protected MutableInt fModCount = new MutableInt();

   /**
    * Wrapped map's flag taken at the first change, compared before pushing; null means no change
    * yet.
    */
   protected Object fLastModifFlag;

   // Contructeurs
   public OverlaySortedMap(boolean pCheckConcurrentUpdates) {
      fCheckConcurrentUpdates = pCheckConcurrentUpdates;
   }

   public OverlaySortedMap(SortedMap<K, V> pWrappedMap, boolean pCheckConcurrentUpdates) {
      setWrappedMap(pWrappedMap);
      fCheckConcurrentUpdates = pCheckConcurrentUpdates;
   }

   // Put et Get

   @Override
   public int size() {
      // La map résultat est vide si elle est cleared et que les ajouts sont vides
      if (fCleared) {
         return fAddedEntries != null ? fAddedEntries.size() : 0;
      }
      SortedMap<K, V> vWrappedMap = getWrappedMap();
      // Example: wrapped {a,b}, added {b,c}, removed {a} gives 2 + 1 - 1 = 2.
      int vSize = vWrappedMap.size();
      if (fAddedEntries != null) {
         for (K vKey : fAddedEntries.keySet()) {
            if (!vWrappedMap.containsKey(vKey)) {
               vSize++;
            }
         }
      }
      if (fRemovedEntries != null) {
         for (K vKey : fRemovedEntries.keySet()) {
            if (vWrappedMap.containsKey(vKey)) {
               vSize--;
            }
         }
      }
      return vSize;
   }

   @Override
   public boolean isEmpty() {
      // La map résultat est vide si elle est cleared et que les ajouts sont vides
      if (fCleared) {
         return fAddedEntries != null ? fAddedEntries.isEmpty() : true;
      }
      // Si les ajouts contiennent quelques valeurs elle n'est pas vide
      if (fAddedEntries != null && !fAddedEntries.isEmpty()) {
         return false;
      }
      // Si pas d'ajout la map résultat est vide si la map wrappée est vide
      if (getWrappedMap().isEmpty()) {
         return true;
      }
      // les suppressions ont pu rendre la map résultat vide
      return size() == 0;
   }

   @Override
   public boolean containsKey(Object pKey) {
      // Additions are checked first because they stay valid after clear().
      if (fAddedEntries != null && fAddedEntries.containsKey(pKey)) {
         return true;
      }
      if (fCleared) {
         return false;
      }
      if (!getWrappedMap().containsKey(pKey)) {
         return false;
      }
      return (fRemovedEntries == null) || !fRemovedEntries.containsKey(pKey);
   }

   @Override
   public V get(Object pKey) {
      if (fCleared) {
         return fAddedEntries != null ? fAddedEntries.get(pKey) : null;
      }
      V vResult = null;
      if (fAddedEntries != null) {
         vResult = fAddedEntries.get(pKey);
      }
      // A null from the additions means no addition, so the wrapped value is used unless the key
      // was removed.
      if (vResult == null && (fRemovedEntries == null || !fRemovedEntries.containsKey(pKey))) {
         vResult = getWrappedMap().get(pKey);
      }
      return vResult;
   }

   @Override
   public V put(K pKey, V pValue) {
      startUpdates();
      SortedMap<K, V> vWrappedMap = getWrappedMap();
      if (fAddedEntries == null) {
         fAddedEntries = new TreeMap<K, V>(vWrappedMap.comparator());
      }
      V vOld = fAddedEntries.put(pKey, pValue);
      // The wrapped value is returned as the previous one only if the key was not hidden by a
      // clear or a removal.
      if (!fCleared && vOld == null && (fRemovedEntries == null || !fRemovedEntries.containsKey(pKey))) {
         vOld = vWrappedMap.get(pKey);
      }
      if (fRemovedEntries != null) {
         fRemovedEntries.remove(pKey);
      }
      return vOld;
   }

   @Override
   public V remove(Object pKey) {
      startUpdates();
      if (fCleared) {
         // Si la table a été clear on retire simplement aux ajouts
         // Le retour peut être null si il n'y avait rien dans la table ajoutée
         return fAddedEntries != null ? fAddedEntries.remove(pKey) : null;
      }
      // Si on a déjà retiré la clé on ne renvoie pas d'ancienne de valeur
      SortedMap<K, V> vWrappedMap = getWrappedMap();
      if (fRemovedEntries == null) {
         fRemovedEntries = new TreeMap<K, V>(vWrappedMap.comparator());
      }else if(fRemovedEntries.containsKey(pKey)) {
         return null;
      }
      // Le retour est l'ancienne valeur dans les ajouts
      V vValue = fAddedEntries != null ? fAddedEntries.remove(pKey) : null;
      // si pas d'ancienne valeur on va la(si elle existe) déduire de la wrappée
      if (vValue == null) {
         vValue = vWrappedMap.get(pKey);
      }
      // Recorded even when the wrapped map lacks the key, so pushUpdates just removes nothing.
      fRemovedEntries.put((K)pKey, null);
      return vValue;
   }
   
   /**
    * Un remove qui n'a lieu que si la clé est associée à la valeur donnée.
    * @param pKey la clé de l'entrée à supprimer.
    * @param pValue la valeur attendue pour cette clé.
    * @return l'ancienne valeur si elle est bien associée à pKey.
    */
   public V removeEntry(K pKey, V pValue) {
      startUpdates();
      if (fCleared) {
         // Si la table a été clear on retire simplement aux ajouts si cette clé existe avec cette valeur
         // Le retour ne peut pas être null sauf si cette clé n'existe pas.
         if(fAddedEntries == null) {
            return null;
         }else {
            V vOld = fAddedEntries.remove(pKey);
            // A mismatching value is put back, so the map is unchanged and null is returned.
            if(vOld != null && !pValue.equals(vOld)) {
               fAddedEntries.put(pKey, vOld);
               return null;
            }
            return vOld;
         }
      }
      // Si on a déjà retiré la clé on ne renvoie pas d'ancienne de valeur
      SortedMap<K, V> vWrappedMap = getWrappedMap();
      if (fRemovedEntries == null) {
         fRemovedEntries = new TreeMap<K, V>(vWrappedMap.comparator());
      }else if(fRemovedEntries.containsKey(pKey)) {
         return null;
      }
      // Le retour est l'ancienne valeur dans les ajouts
      V vValue = fAddedEntries != null ? fAddedEntries.remove(pKey) : null;
      // si pas d'ancienne valeur on va la(si elle existe) déduire de la wrappée si elle a cette valeur là
      if (vValue == null) {
         vValue = vWrappedMap.get(pKey);
         if(vValue == null || !pValue.equals(vValue)) {
            vValue = null;
         }else {
            // Removal is recorded only when the wrapped value matches.
            fRemovedEntries.put(pKey, null);
         }
      }
      else if (!pValue.equals(vValue)) {
         // The addition is restored because the value did not match.
         fAddedEntries.put(pKey, vValue);
         vValue = null;
      }
      else {
         fRemovedEntries.put(pKey, null);
      }
      return vValue;
   }

   @Override
   public void clear() {
      startUpdates();
      // The wrapped map is untouched until pushUpdates clears it.
      fCleared = true;
      fAddedEntries = null;
      fRemovedEntries = null;
   }


   protected class EntrySet extends AbstractSet<Entry<K, V>> {
      public EntrySet() {
      }

      @Override
      public Iterator<Entry<K, V>> iterator() {
         // si la table résultat a été vidée
         if (fCleared) {
            return fAddedEntries != null ? CollectionUtil.unmodifiableIterator(fAddedEntries.entrySet().iterator()) : CollectionUtil.EMPTY_ITERATOR;
         }
         // si simplement remplacée
         Iterator<Entry<K, V>> vIt = getWrappedMap().entrySet().iterator();
         // On vient ajouter les ajouts les ajouts, si nécessaires
         if (fAddedEntries != null) {
            // Both sides are sorted by key; the merge relies on the union iterator letting the
            // added entry override an equal wrapped key.
            vIt = CollectionUtil.newUnionSortedIterator(vIt, fAddedEntries.entrySet().iterator(), fEntryComparator);
         }
         // Puis exclure les suppressions
         if (fRemovedEntries != null) {
            // Matched by key only, since removed entries have null values.
            vIt = CollectionUtil.newExcludeSortedIterator(vIt, fRemovedEntries.entrySet().iterator(), fEntryComparator);
         }
         return vIt;
      }

      @Override
      public boolean contains(Object pObject) {
         if (!(pObject instanceof Map.Entry<?, ?>)) {
            return false;
         }
         @SuppressWarnings("unchecked")
         Map.Entry<K, V> vEntry = (Map.Entry<K, V>) pObject;
         V vValue = get(vEntry.getKey());
         // A null value counts as not contained, as in get().
         return vValue != null && vValue.equals(vEntry.getValue());
      }

      @Override
      public boolean remove(Object pObject) {
         if (!(pObject instanceof Map.Entry<?, ?>)) {
            return false;
         }
         return removeEntry(((Map.Entry<K, V>) pObject).getKey(), ((Map.Entry<K, V>) pObject).getValue()) != null;
      }

      @Override
      public int size() {
         return OverlaySortedMap.this.size();
      }

      @Override
      public void clear() {
         OverlaySortedMap.this.clear();
      }
   }

   protected EntrySet fEntrySet;

   protected Comparator<Map.Entry<K, V>> fEntryComparator = new Comparator<Map.Entry<K, V>>() {
      @Override
      public int compare(Entry<K, V> pO1, Entry<K, V> pO2) {
         // Fails on a wrapped map with natural ordering, because comparator() is then null.
         return getWrappedMap().comparator().compare(pO1.getKey(), pO2.getKey());
      }
   };

   @Override
   public Set<Entry<K, V>> entrySet() {
      if (fEntrySet == null) {
         fEntrySet = new EntrySet();
      }
      return fEntrySet;
   }

   @Override
   public Comparator<? super K> comparator() {
      return getWrappedMap().comparator();
   }

   @Override
   public SortedMap<K, V> subMap(K pFromKey, K pToKey) {
      // Views and first/last keys would need merging of the layers and are not provided.
      throw new ScException("Not implemented");
   }

   @Override
   public SortedMap<K, V> headMap(K pToKey) {
      throw new ScException("Not implemented");
   }

   @Override
   public SortedMap<K, V> tailMap(K pFromKey) {
      throw new ScException("Not implemented");
   }

   @Override
   public K firstKey() {
      throw new ScException("Not implemented");
   }

   @Override
   public K lastKey() {
      throw new ScException("Not implemented");
   }

   @Override
   public Object getModificationFlag() {
      return fModCount.fValue;
   }

   /**
    * Order matters: additions are written before removals, but no key is in both, so the result is
    * the same. The concurrency check runs only when there is something to write.
    */
   public void pushUpdates() {
      SortedMap<K, V> vWrappedMap = getWrappedMap();
      // Si cleared il y a des modifications même si fAddedEntries ou fRemovedEntries sont null
      if (fCleared) {
         checkConcurrentUpdates();
         // A clear replaces the whole wrapped content, so only the additions survive.
         vWrappedMap.clear();
         if (fAddedEntries != null) {
            for (Entry<K, V> vEntry : fAddedEntries.entrySet()) {
               vWrappedMap.put(vEntry.getKey(), vEntry.getValue());
            }
         }
         fCleared = false;
      }else if(fAddedEntries != null || fRemovedEntries != null){
         checkConcurrentUpdates();
         if(fAddedEntries != null) {
            for (Entry<K, V> vEntry : fAddedEntries.entrySet()) {
               vWrappedMap.put(vEntry.getKey(), vEntry.getValue());
            }
         }
         if(fRemovedEntries != null) {
            for (Entry<K, V> vEntry : fRemovedEntries.entrySet()) {
               vWrappedMap.remove(vEntry.getKey());
            }
         }
      }
      // ajouts et suppressions RaZ dans tous les cas
      fAddedEntries = null;
      fRemovedEntries = null;
      // Reset so the next change takes a fresh flag from the now-updated wrapped map.
      fLastModifFlag = null;
   }

   public SortedMap<K, V> getWrappedMap() {
      return fWrappedMap;
   }

   public void setWrappedMap(SortedMap<K, V> pWrappedMap) {
      fWrappedMap = pWrappedMap;
      // A new wrapped map makes the old flag meaningless.
      fLastModifFlag = null;
   }

   public SortedMap<K, V> getAddedEntries() {
      return fAddedEntries;
   }

   public SortedMap<K, V> getRemovedEntries() {
      return fRemovedEntries;
   }
   
   public boolean isTreeDirty() {
      return fCleared || fAddedEntries != null || fRemovedEntries != null;
   }

   public boolean isCleared() {
      return fCleared;
   }

   /**
    * Drops all pending changes without touching the wrapped map.
    */
   public void resetUpdates() {
      fCleared = false;
      fAddedEntries = null;
      fRemovedEntries = null;
      fLastModifFlag = null;
   }

   public boolean isCheckConcurrentUpdates() {
      return fCheckConcurrentUpdates;
   }

   public void setCheckConcurrentUpdates(boolean pCheckConcurrentUpdates) {
      fCheckConcurrentUpdates = pCheckConcurrentUpdates;
   }

   public void checkConcurrentUpdates() {
      if (!fCheckConcurrentUpdates) {
         return;
      }
      if (fLastModifFlag == null) {
         return;
      }
      // Throws if the wrapped map changed since the first change of this overlay.
      if (!fLastModifFlag.equals(((IModificationFlag) getWrappedMap()).getModificationFlag())) {
         throw new ConcurrentModificationException();
      }
   }

   /**
    * The first change of a batch takes the wrapped map's flag; later ones check it is unchanged,
    * failing early rather than only in pushUpdates.
    */
   protected void startUpdates() {
      fModCount.fValue++;
      if (!fCheckConcurrentUpdates) {
         return;
      }
      if (fLastModifFlag != null) {
         if (!fLastModifFlag.equals(((IModificationFlag) getWrappedMap()).getModificationFlag())) {
            throw new ConcurrentModificationException();
         }
      }
      else {
         fLastModifFlag = ((IModificationFlag) getWrappedMap()).getModificationFlag();
      }
   }

}
