/*
 * Shared base for the per-database side of an index, holding the storage-side manager it serves
 * and registering itself as a listener on the database. Subclasses keep pending transaction
 * changes and write them to storage in onTxCommit.
 */
package eu.velvevo.orient.manager.index.impl;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.orient.tools.rebuild.IRebuildManagerAdapter;
import eu.velvevo.orient.utils.DbListenerAbstract;

public abstract class IndexDbMgrAbstract<K> extends DbListenerAbstract implements IDbManager {
  
  protected IndexStMgrAbstract<K, ?> fStManager;
  protected IDatabase fDatabase;
  
  protected IndexDbMgrAbstract(IndexStMgrAbstract<K, ?> pStManager, IDatabase pDatabase) {
    fStManager = pStManager;
    fDatabase = pDatabase;
    // Registration happens in the constructor, so each instance receives the database's
    // transaction events from creation on.
    fDatabase.registerListener(this);
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public <I> I getAdapted(Class<I> pInterface) {
    // The storage manager itself is returned as the rebuild adapter; any other interface yields
    // null here.
    if (pInterface == IRebuildManagerAdapter.class) return (I) fStManager;
    return null;
  }
  
  @Override
  public String getName() {
    return fStManager.getName();
  }
  
  @Override
  public IStManager getStorageManager() {
    return fStManager;
  }

  public abstract void onTxCommit();
}
