package eu.velvevo.core.service.executor;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service d'exécution de tâches asynchrones : une réserve de threads (démons) créée par
 * initExecutor(). Ce service n'a pas de dialogue.
 */
public class SvcExecutor extends SvcBase implements ISvcExecutor {

  /**
   * Null until initExecutor has run, and getExecutor returns that null.
   */
  protected ExecutorService fExecutor = null;

  /**
   * Crée la réserve de threads.
   * @param pPoolSize nombre de threads ; 0 ou moins : autant que nécessaire (threads réutilisés).
   */
  public void initExecutor(int pPoolSize) {
    // Threads are numbered in creation order. For example, "SvcExecutor-executor-1" and then
    // "SvcExecutor-executor-2" for a service of code "executor".
    final String vPrefix = "SvcExecutor-" + getSvcCode() + "-";
    final AtomicInteger vCount = new AtomicInteger();
    ThreadFactory vFactory = new ThreadFactory() {
      @Override
      public Thread newThread(Runnable pRunnable) {
        Thread vThread = new Thread(pRunnable, vPrefix + vCount.incrementAndGet());
        // Daemon threads do not keep the JVM running, so tasks still pending at exit are not
        // completed.
        vThread.setDaemon(true);
        return vThread;
      }
    };
    fExecutor = pPoolSize > 0 ? Executors.newFixedThreadPool(pPoolSize, vFactory) : Executors.newCachedThreadPool(vFactory);
  }

  @Override
  public java.util.concurrent.Executor getExecutor() {
    return fExecutor;
  }

  /**
   * Sans contexte de session : la tâche est rendue telle quelle.
   */
  @Override
  public Runnable wrapSessionContext(Runnable pRunnable) {
    return pRunnable;
  }

  @Override
  public ISvcDialog newDialog() {
    throw new ScException("Service '" + getSvcCode() + "' has no dialog.");
  }

  @Override
  public void unloadService() throws Exception {
    super.unloadService();
    // shutdown refuses new tasks and lets queued ones finish, but does not wait for them.
    if (fExecutor != null) fExecutor.shutdown();
  }
}
