/*
 * Storage-side manager for an index whose tree maps each key to a list of record ids. Each
 * database gets its own IndexMultiRidDbMgr bound to this instance through createDbManager.
 */
package eu.velvevo.orient.manager.index.impl;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.recordstruct.lib.bigable.ValueBigableListRID;

public class IndexMultiRidStMgr<K> extends IndexStMgrAbstract<K, ValueBigableListRID> {
  
  public IndexMultiRidStMgr(String pIndexName, IDbDriver pDbDriver, String pIndexRidKey) {
    super(pIndexName, pDbDriver, pIndexRidKey);
  }
  
  public IndexMultiRidStMgr(String pIndexName, IDbDriver pDbDriver) {
    super(pIndexName, pDbDriver);
  }
  
  @Override
  public IDbManager createDbManager(IDatabase pDb) {
    return new IndexMultiRidDbMgr<K>(this, pDb);
  }
}
