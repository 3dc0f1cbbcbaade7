/*
 * Numbers transactions across the whole storage on top of CounterMgr, and tracks the highest
 * number N such that every number up to N has completed. Completions that arrive out of order are
 * parked in a growable pending array until the gap below them closes. The field is volatile, so
 * readers see the highest value without locking. Updates only go through the synchronized
 * addCompletedTransac.
 */
package eu.velvevo.orient.manager.transacnumber;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.counter.CounterMgr;

public class TransacNumberStMgr extends CounterMgr implements ITransacNumberStMgr {

  protected volatile long fHighestCompletedTransacNumber;

  protected long[]        fPendingCompletedTransac      = new long[128];

  protected int           fPendingCompletedTransacCount = 0;

  public TransacNumberStMgr(String pTransacNumberName, IDbDriver pDbDriver) {
    super(pTransacNumberName, pDbDriver);
    setStartValue(Long.MIN_VALUE + 1); // Un nombre très bas pour que toute nouvelle transaction ait un numero plus élevé.
    setOffsetBySeries(256);
  }

  @Override
  public IDbManager createDbManager(IDatabase pDb) {
    return new TransacNumberDbMgr(this, pDb);
  }

  protected synchronized void addCompletedTransac(long pTransacNumber) {
    // Worked example: the highest is 10 and the pending entries are {13, 12}. Completing 11 sets
    // the highest to 11. The scan then removes 12 and restarts, removes 13 and restarts, finds
    // nothing and stops at 13.
    if (fHighestCompletedTransacNumber + 1 == pTransacNumber) {
      fHighestCompletedTransacNumber = pTransacNumber;
      if (fPendingCompletedTransacCount > 0) {
        aplusoneContinue: while (true) {
          long vNext = fHighestCompletedTransacNumber + 1;
          for (int i = 0; i < fPendingCompletedTransacCount; ++i) {
            if (vNext == fPendingCompletedTransac[i]) {
              fHighestCompletedTransacNumber = vNext;
              --fPendingCompletedTransacCount;
              // Removing an entry shifts the tail left by one slot, so the entries stay packed in
              // [0, count).
              if (i < fPendingCompletedTransacCount) System.arraycopy(fPendingCompletedTransac, i + 1, fPendingCompletedTransac, i, fPendingCompletedTransacCount - i);
              continue aplusoneContinue;
            }
          }
          break;
        }
      }
    } else {
      // When the array is full it grows by 64 slots. The warning reports how many completions are
      // waiting behind a number that has not completed.
      if (fPendingCompletedTransacCount == fPendingCompletedTransac.length) {
        long[] vNew = new long[fPendingCompletedTransac.length + 64];
        System.arraycopy(fPendingCompletedTransac, 0, vNew, 0, fPendingCompletedTransacCount);
        fPendingCompletedTransac = vNew;
        LogMgr.publishTrace("[eu.velvevo.orient.manager.transacnumber.TransacNumberStMgr] A transaction is perhaps blocked : %s completed transactions are in stack.", ILogMsg.LogType.Warning, Long.toString(fPendingCompletedTransacCount));
      }
      fPendingCompletedTransac[fPendingCompletedTransacCount++] = pTransacNumber;
    }
  }

  public long getHighestCompletedTransacNumber() {
    return fHighestCompletedTransacNumber;
  }

  @Override
  protected void initManager() {
    assert Thread.holdsLock(this);
    super.initManager();
    // After initialisation, every number below the counter's current value is treated as already
    // completed.
    fHighestCompletedTransacNumber = fCurrentValue - 1;
  }

}
