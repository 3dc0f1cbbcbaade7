package eu.velvevo.orient.utils.collection;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Table de hachage dont les valeurs sont tenues par des SoftReference : le GC peut les libérer en cas de
 * manque de mémoire. Une entrée dont la valeur a été libérée se lit comme absente ; elle est retirée de la
 * table par {@link #expungeStaleEntries()} (appelée aussi à chaque put).
 * Non synchronisée : l'appelant garde l'accès.
 */
public class SoftRefValueHashMap<K, V> {

  /**
   * La référence garde sa clé, pour retirer l'entrée quand la valeur est libérée.
   */
  protected static class ValueRef<K, V> extends SoftReference<V> {
    /**
     * Kept here because the queued reference no longer gives its value.
     */
    protected final K fKey;

    protected ValueRef(K pKey, V pValue, ReferenceQueue<? super V> pQueue) {
      super(pValue, pQueue);
      fKey = pKey;
    }
  }

  protected final HashMap<K, ValueRef<K, V>> fMap = new HashMap<K, ValueRef<K, V>>();

  protected final ReferenceQueue<V> fQueue = new ReferenceQueue<V>();

  public V get(Object pKey) {
    ValueRef<K, V> vRef = fMap.get(pKey);
    // A cleared value reads as null, like an absent key.
    return vRef == null ? null : vRef.get();
  }

  public V put(K pKey, V pValue) {
    // Stale entries are dropped on writes, so they do not pile up even if expungeStaleEntries is
    // never called.
    expungeStaleEntries();
    ValueRef<K, V> vOld = fMap.put(pKey, new ValueRef<K, V>(pKey, pValue, fQueue));
    // null also when the previous value was already cleared.
    return vOld == null ? null : vOld.get();
  }

  public V remove(Object pKey) {
    // The removed reference may still be queued later; the identity check in expungeStaleEntries
    // then skips it.
    ValueRef<K, V> vOld = fMap.remove(pKey);
    return vOld == null ? null : vOld.get();
  }

  public void clear() {
    fMap.clear();
    // Vide la file : les références en attente ne désignent plus d'entrées.
    while (fQueue.poll() != null) {
    }
  }

  /**
   * Le nombre d'entrées, y compris celles dont la valeur vient d'être libérée et pas encore retirées.
   */
  public int size() {
    return fMap.size();
  }

  /**
   * Retire les entrées dont la valeur a été libérée par le GC.
   * 
   * @return le nombre d'entrées retirées.
   */
  @SuppressWarnings("unchecked")
  public int expungeStaleEntries() {
    int vCount = 0;
    for (Reference<? extends V> vRef = fQueue.poll(); vRef != null; vRef = fQueue.poll()) {
      ValueRef<K, V> vValueRef = (ValueRef<K, V>) vRef;
      // L'entrée a pu être remplacée depuis : on ne retire que celle qui tient cette référence.
      if (fMap.get(vValueRef.fKey) == vValueRef) {
        fMap.remove(vValueRef.fKey);
        vCount++;
      }
    }
    return vCount;
  }
}
