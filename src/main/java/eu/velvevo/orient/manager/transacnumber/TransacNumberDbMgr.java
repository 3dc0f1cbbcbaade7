/*
 * Numbers transactions for one database. It registers itself as a listener on that database and
 * draws at most one number per transaction from the shared TransacNumberStMgr. When the
 * transaction commits or rolls back, it reports that number as completed.
 */
package eu.velvevo.orient.manager.transacnumber;

import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.tx.OTransaction;
import com.orientechnologies.orient.core.tx.OTransactionNoTx;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.orient.utils.DbListenerAbstract;

public class TransacNumberDbMgr extends DbListenerAbstract implements ITransacNumberMgr {

  protected TransacNumberStMgr fStManager;

  protected IDatabase          fDatabase;

  /**
   * Long.MIN_VALUE means no number has been drawn for the current transaction. TransacNumberStMgr
   * sets its start value to Long.MIN_VALUE + 1, so the counter does not begin on this value.
   */
  protected long               fCurrentTransacNumber = Long.MIN_VALUE;

  public TransacNumberDbMgr(TransacNumberStMgr pStManager, IDatabase pDatabase) {
    fStManager = pStManager;
    fDatabase = pDatabase;
    fDatabase.registerListener(this);
  }

  /** {@inheritDoc} */
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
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

  @Override
  public long getCurrentTransacNumber() {
    if (fCurrentTransacNumber != Long.MIN_VALUE) return fCurrentTransacNumber;
    OTransaction vTrans = fDatabase.getTransaction();
    // Outside a transaction the number is not kept in fCurrentTransacNumber, so no later event
    // would report it completed. It is therefore completed here at once, and each such call draws
    // a fresh number.
    if (vTrans instanceof OTransactionNoTx) {
      LogMgr.publishException("TouchStamp updated outside a transaction : could be dangerous", ILogMsg.LogType.Warning);
      long vNewTransacNumber = fStManager.nextValue();
      fStManager.addCompletedTransac(vNewTransacNumber); // hors transaction, le numéro est immédiatement complété
      return vNewTransacNumber;
    }
    // Caching the number makes every later call in the same transaction return the same value,
    // until the commit or rollback clears it.
    fCurrentTransacNumber = fStManager.nextValue(); // va empêcher que ce numero soit réutilisé.
    return fCurrentTransacNumber;
  }

  @Override
  public long getHighestCompletedTransacNumber() {
    return fStManager.getHighestCompletedTransacNumber();
  }

  @Override
  public void onAfterTxCommit(ODatabase pDatabase) {
    if (fCurrentTransacNumber != Long.MIN_VALUE) {
      fStManager.addCompletedTransac(fCurrentTransacNumber);
      fCurrentTransacNumber = Long.MIN_VALUE;
    }
  }

  /**
   * A rollback must also release the number. The highest completed number only advances over a
   * contiguous run, so a number that is never reported would block it for good.
   */
  @Override
  public void onAfterTxRollback(ODatabase pDatabase) {
    onAfterTxCommit(pDatabase);
  }

}
