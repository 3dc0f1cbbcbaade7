/*
 * Contract for an index that maps each key to several values, read back through an iterator.
 */
package eu.velvevo.orient.manager.index;

import eu.velvevo.orient.manager.IDbManager;

import java.util.Iterator;

public interface IIndexMultiDbMgr<K, V> extends IDbManager {
  
  Iterator<V> get(K pKey);
  
  void add(K pKey, V pValue);
  
  void remove(K pKey, V pValue);
}
