package eu.velvevo.transform.util;

import eu.velvevo.commons.log.LogMgr;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Classe utilitaire permettant de piper le resultat d'un processus (getInputStream) dans une chaine de caractères (StringBuilder) ...
 * 
 */
public class ProcessPipeStream implements Runnable {

  /**
   * Si cette propriété est positionnée elle référence une classe implémentant l'interface ExecutorService.
   */
  public static String sExecutorClass = null;
  /**
   * Taille du pool de lancement des processus
   */
  public static int sSizePoolGenerators = -1;
  /**
   * Executor utilisé pour les lectures asynchrones des flux.
   */
  protected static ExecutorService sExecutor = null;
  protected static AtomicInteger sCounter = new AtomicInteger(1);

  /**
   * Builds the shared executor on first use. It is synchronized so that concurrent first calls
   * create only one. A configured class is tried first; if loading or instantiating it fails, the
   * error is logged and a built-in pool is used instead.
   */
  protected static synchronized ExecutorService getExecutorService() {
    if (sExecutor == null) {
      // Si une classe executor est fournie elle est instanciée ...
      if (sExecutorClass != null) {
        try {
          sExecutor = (ExecutorService) Class.forName(sExecutorClass).newInstance();
        } catch (Exception e) {
          LogMgr.publishException(e, "Generators async executor : loading class '" + sExecutorClass + "' failed.");
        }
        // Si l'exécuteur a été instancié on le retourne ...
        if (sExecutor != null) {
          return sExecutor;
        }
      }
      // Si pas d'exécuteur donné (ou erreur), on créé un pool ...
      ThreadFactory vFactory = new ThreadFactory() {
        public Thread newThread(Runnable pRunnable) {
          // New threads inherit daemon status and priority from the creating thread, so both are
          // forced here. Daemon threads never keep the JVM alive. Names count from 1, e.g.
          // "processPipeStream-1".
          Thread vThread = new Thread(pRunnable, "processPipeStream-" + sCounter.getAndIncrement());
          if (!vThread.isDaemon()) {
            vThread.setDaemon(true);
          }
          if (vThread.getPriority() != Thread.NORM_PRIORITY) {
            vThread.setPriority(Thread.NORM_PRIORITY);
          }
          return vThread;
        }
      };
      // Choix d'un pool cached ou fixe, suivant la taille ...
      if (sSizePoolGenerators <= 0) {
        sExecutor = Executors.newCachedThreadPool(vFactory);
      } else {
        sExecutor = Executors.newFixedThreadPool(sSizePoolGenerators, vFactory);
      }
    }
    return sExecutor;
  }

  /**
   * Reads the stream to its end and discards the content.
   */
  public static Future<?> pipeStream(InputStream pIn) {
    return getExecutorService().submit(new ProcessPipeStream(pIn, null, null));
  }

  /**
   * The future yields pOut once the stream is exhausted.
   */
  public static <T extends Appendable> Future<T> pipeStream(InputStream pIn, T pOut) {
    return getExecutorService().submit(new ProcessPipeStream(pIn, pOut, null), pOut);
  }
  
  public static <T extends Appendable> Future<T> pipeStream(InputStream pIn, T pOut, String pCharset) {
    return getExecutorService().submit(new ProcessPipeStream(pIn, pOut, pCharset), pOut);
  }

  protected InputStream fIn;
  protected Appendable fOut;
  protected String fCharset;
  
  protected ProcessPipeStream(InputStream pIn, Appendable pOut, String pCharset) {
    fIn = pIn;
    fOut = pOut;
    fCharset = pCharset;
  }

  public void run() {
    // Read errors are logged and not rethrown, so the future still completes normally with
    // whatever was appended so far.
    try {
      if (fOut == null) {
        // On ne souhaite que jeter les infos
        int vChar;
        while ((vChar = fIn.read()) >= 0)
          Thread.yield();
      } else {
        // With no charset, the bytes are decoded with the platform default encoding.
        InputStreamReader vReader = fCharset != null ? new InputStreamReader(fIn, fCharset) : new InputStreamReader(fIn);
        int vChar;
        while ((vChar = vReader.read()) >= 0) {
          fOut.append((char) vChar);
          Thread.yield();
        }
      }
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
  }
}
