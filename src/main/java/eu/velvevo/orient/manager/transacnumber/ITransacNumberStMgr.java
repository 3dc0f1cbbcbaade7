/*
 * Storage-level manager interface that exposes the highest transaction number below which every
 * transaction has finished.
 */
package eu.velvevo.orient.manager.transacnumber;

import eu.velvevo.orient.manager.IStManager;

public interface ITransacNumberStMgr extends IStManager {

  /**
   * Cf ITransacNumberMgr.getHighestCompletedTransacNumber().
   */
  public long getHighestCompletedTransacNumber();
}
