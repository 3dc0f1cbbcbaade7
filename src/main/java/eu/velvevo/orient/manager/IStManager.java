package eu.velvevo.orient.manager;

import eu.velvevo.orient.IDatabase;

public interface IStManager {

  String getName();
  
  IDbManager createDbManager(IDatabase pDb);
  
  /**
   * Lifecycle callbacks run after the driver starts and before it closes.
   */
  void onAfterStartDriver();
  
  void onBeforeCloseDriver();
}
