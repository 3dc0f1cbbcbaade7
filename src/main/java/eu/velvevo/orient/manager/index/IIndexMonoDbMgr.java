package eu.velvevo.orient.manager.index;

import eu.velvevo.orient.manager.IDbManager;

import java.util.SortedMap;

/**
 * One value per key; inside a transaction writes are buffered until commit.
 */
public interface IIndexMonoDbMgr<K, V> extends IDbManager {
  
  V get(K pKey);
  
  // Overwrite previous value for the key, if any.
  void put(K pKey, V pValue);
  
  // If existing remove the key.
  void remove(K pKey);
  
  /**
   * Only the committed tree; pending transaction entries are not included.
   */
  SortedMap<K, V> getCommitedMap();
}
