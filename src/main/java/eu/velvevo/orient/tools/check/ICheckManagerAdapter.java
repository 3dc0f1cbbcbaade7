/*
 * Hook a manager exposes through getAdapted so CheckDb can check it.
 */
package eu.velvevo.orient.tools.check;

import eu.velvevo.orient.manager.IDbManager;

public interface ICheckManagerAdapter {
  void checkManager(CheckDb pCheckDb, IDbManager pManager);
}
