package eu.velvevo.orient.utils;

import com.orientechnologies.common.concur.ONeedRetryException;
import com.orientechnologies.orient.core.Orient;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;

import java.util.concurrent.Callable;

/**
 * Implementation basique de {@link Callable} et de Runnable
 * 
 */
public abstract class OptimisticUpdateAbstract<V> implements Callable<V>, Runnable {

   protected IDatabase fDb;
   protected V fResult;

   public OptimisticUpdateAbstract(IDatabase pDb) {
      fDb = pDb;
   }

   public IDatabase getDb() {
      return fDb;
   }

   /**
    * Outside a transaction, execute() is retried until it ends without ONeedRetryException; there
    * is no retry limit, so a conflict that always recurs loops forever. Inside a transaction it
    * runs once and is registered as a transaction task.
    */
   @Override
   public V call() throws Exception {
      if (fDb.isInTransaction()) {
         // si déjà en transation on se contente d'appeler execute()
         fDb.addTransactionTask(this);
         // No retry here: a retry exception propagates to whoever owns the transaction.
         execute();
      }
      else {
         //boucle infinie d'execution de execute()
         while (true) {
            try {
               execute();
               break;
            }
            catch (ONeedRetryException e) {
               Orient.instance().getProfiler().updateCounter("OptimisticUpdateAbstract.NeedRetryException", 1);
               LogMgr.publishException(e, "ONeedRetryException : will try again...", ILogMsg.LogType.Info);

               //on retry infiniment !!
            }
         }
      }
      // fResult is whatever execute() set; null if it set nothing.
      return fResult;
   }
   
   public OptimisticUpdateAbstract<V> callThis() throws Exception { // callThis() behave as call() but returns this instance
      this.call();
      return this;
   }
   
   /**
    * Comme run() mais retourne cette instance.
    * @return here
    */
   public OptimisticUpdateAbstract<V> runThis() {
      this.run();
      return this;
   }

   /**
    * Must set fResult if a result is expected and may be run several times, so it must tolerate
    * repetition.
    */
   abstract protected void execute() throws Exception;

   /**
    * Same logic as call(), but checked exceptions are wrapped in TunneledException since run()
    * cannot throw them.
    */
   @Override
   public void run() {
      try {
         if (fDb.isInTransaction()) {
            // si déjà en transation on se contente d'appeler execute()
            fDb.addTransactionTask(this);
            execute();
         }
         else {
            //boucle infinie d'execution de execute()
            while (true) {
               try {
                  execute();
                  break;
               }
               catch (ONeedRetryException e) {
                  Orient.instance().getProfiler().updateCounter("OptimisticUpdateAbstract.NeedRetryException", 1);
                  LogMgr.publishException(e, "ONeedRetryException : will try again...", ILogMsg.LogType.Info);

                  //on retry infiniment !!
               }
            }
         }
      }
      catch (Exception e) {
         throw TunneledException.wrap(e);
      }
   }

   public V getResult() {
      return fResult;
   }
}
