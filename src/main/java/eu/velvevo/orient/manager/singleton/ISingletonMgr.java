package eu.velvevo.orient.manager.singleton;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.manager.IDbManager;

/**
 * Manager exposing the record id of one record kept in the database.
 */
public interface ISingletonMgr extends IDbManager {
  /**
   * Renvoie le record id du singleton stocké en base
   * @return le RID du singleton
   */
  ORID getSingletonRid();
}
