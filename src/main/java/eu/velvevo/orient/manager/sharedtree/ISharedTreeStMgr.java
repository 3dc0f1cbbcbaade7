/*
 * Declares the driver-wide shared-tree manager, registered under NAME, which hands out cached
 * lock-guarded trees by record id and can drop that whole cache.
 */
package eu.velvevo.orient.manager.sharedtree;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.orient.recordstruct.lib.tree.ITreeStorageConfig;
import eu.velvevo.orient.tree.impl.RSTreeRWLock;

public interface ISharedTreeStMgr extends IStManager {   
   public static final String NAME = "sharedTreeManager"; 
   
   public <K, V> RSTreeRWLock<K, V> getRSTree(ORID pRecordTree, ITreeStorageConfig pStorageConfig);
   
   public void clearCache();
}
