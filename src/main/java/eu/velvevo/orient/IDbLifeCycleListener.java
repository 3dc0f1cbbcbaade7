/*
 * Callback told when a database is created or deleted.
 */
package eu.velvevo.orient;

import com.orientechnologies.orient.core.db.ODatabase;

public interface IDbLifeCycleListener {

  void onCreate(ODatabase pDb);
  void onDelete(ODatabase pDb);
  
}
