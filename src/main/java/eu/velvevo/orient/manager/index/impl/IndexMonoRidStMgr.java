/*
 * Storage-side manager for a unique-key index whose tree values are record ids. Each database gets
 * its own IndexMonoRidDbMgr bound to this instance through createDbManager.
 */
package eu.velvevo.orient.manager.index.impl;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.IDbManager;

public class IndexMonoRidStMgr<K> extends IndexStMgrAbstract<K, ORID> {
  
  public IndexMonoRidStMgr(String pIndexName, IDbDriver pDbDriver, String pIndexRidKey) {
    super(pIndexName, pDbDriver, pIndexRidKey);
  }
  
  public IndexMonoRidStMgr(String pIndexName, IDbDriver pDbDriver) {
    super(pIndexName, pDbDriver);
  }
  
  @Override
  public IDbManager createDbManager(IDatabase pDb) {
    return new IndexMonoRidDbMgr<K>(this, pDb);
  }
}
