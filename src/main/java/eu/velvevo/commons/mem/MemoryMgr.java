package eu.velvevo.commons.mem;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

/**
 * Daemon thread that waits for a soft reference to be cleared, treats that as a sign of memory
 * pressure, and asks registered owners to release memory by increasing priority.
 */
public class MemoryMgr extends Thread {

  public static TracePoint sTrace = TraceMgr.register(MemoryMgr.class.getName(), null, true);

  public static int sPercentBytesToRemoveByCycle = 5;

  public static int sMaxBytesToRemoveByCycle = 20000000;

  public static int sMinBytesToRemoveByCycle = 1000000;

  public static int sThresholdFreeMemPriority1 = 50000000;

  public static int sThresholdFreeMemPriority10 = 1000000;

  public static int sMinTotalMem = 30000000;

  static {
    long vTotalMem = Runtime.getRuntime().totalMemory();
    // The limits below are tuned for about 100 MB and are scaled up once, from the total memory at
    // class load.
    if (vTotalMem > 100000000) {
      // Integer division happens before the float conversion, so the scale factor is a whole
      // number: 250 MB of total memory gives 2, not 2.5.
      float vK = vTotalMem / 100000000;
      sMaxBytesToRemoveByCycle = (int) (sMaxBytesToRemoveByCycle * vK);
      sMinBytesToRemoveByCycle = (int) (sMinBytesToRemoveByCycle * vK);
      sThresholdFreeMemPriority1 = (int) (sThresholdFreeMemPriority1 * vK);
      sThresholdFreeMemPriority10 = (int) (sThresholdFreeMemPriority10 * vK);
    }
  }

  protected ReferenceQueue<Object>     fQueue;

  protected SoftReference<Object>      fRef;

  /**
   * Creating the singleton starts the watcher thread as soon as the class loads.
   */
  protected static MemoryMgr           sSingleton = new MemoryMgr();

  protected static IMemoryOwner[]      sMemoryOwners = new IMemoryOwner[6];
  protected static int                 sNbMemoryOwners = 0;

  public MemoryMgr() {
    super("ScenariMemoryMgr");
    fQueue = new ReferenceQueue<>();
    // This sentinel object is only softly reachable, so the garbage collector clears it under
    // memory pressure and enqueues the reference, which wakes run().
    fRef = new SoftReference<Object>(new Object(), fQueue);
    setDaemon(true);
    start();

  }

  @Override
  public void run() {
    while (true) {

      // Tant que je n'ai pas reçu de notification, je n'agis pas
      try {
        // Blocks until the sentinel is cleared. An interruption just resumes the wait.
        fQueue.remove();
      } catch (Exception e) {
        continue;
      }

      try {
        long vTotalMem = Runtime.getRuntime().totalMemory();
        // Lancer la taxe si la mémoire totale dépasse le seuil minimum
        if (vTotalMem > sMinTotalMem) {

          // Zero means tracing is off, and the timing report is skipped.
          long vTs = sTrace.isEnabled() ? System.currentTimeMillis() : 0;

          // Objectif : libération d'un certain pourcentage de la mémoire totale pour éviter les MoF
          // on calcule la taille en tenant compte du min et du max acceptable
          long vMemObjective = Math.min(Math.max(sMinBytesToRemoveByCycle,
              (vTotalMem * sPercentBytesToRemoveByCycle) / 100), sMaxBytesToRemoveByCycle);

          // Au pire on ne l'atteint pas ... mais on va chercher à avoir 0
          long vObjective = vMemObjective;

          if (vObjective > 0) {

            // Système de pallier pour n'arrêter l'affectation de la taxe uniformément qu'à partir d'un certain niveau
            // de mémoire libre
            // Max : en dessous de sThresholdFreeMemPriority10 ... on va aller jusqu'au bout ...
            int vPriority = 1;
            int vMaxPriority = 10;

            long vFreeMem = Runtime.getRuntime().freeMemory();
            // Si la mémoire libre est suffisante, on ne libère rien
            if (vFreeMem > sThresholdFreeMemPriority1) {
              // Zero means no owner is asked to free anything this cycle.
              vMaxPriority = 0;
            } // si en dessous du seuil d'alerte ... on va aller jusqu'à la fin
            else if (vFreeMem <= sThresholdFreeMemPriority10) {
              vMaxPriority = 10;
            } else {
              // Calcul d'un taux de priorité (fonction décroissante de la mémoire libre, bornée entre 1 et 10)
              vMaxPriority = 10 - (int) (((vFreeMem - sThresholdFreeMemPriority10) * 9) / (sThresholdFreeMemPriority1 - sThresholdFreeMemPriority10));
              if (vMaxPriority < 1) {
                vMaxPriority = 1;
              }
              if (vMaxPriority > 10) {
                vMaxPriority = 10;
              }

            }

            // On passe la taxe si la priorité nous va
            if (vMaxPriority > 0) {

              // Boucle sur les priorités de 1 à vMaxPriority
              while (true) {

                // Boucle sur la liste des membres sans synchronized sur le tableau (rapide)
                IMemoryOwner[] vOwners;
                synchronized (MemoryMgr.class) {
                  // Iterate over a snapshot so registrations during a cycle neither block nor
                  // disturb the scan. Slots may be null.
                  vOwners = sMemoryOwners.clone();
                }
                int vLen = vOwners.length;
                for (int i = 0; i < vLen; i++) {
                  IMemoryOwner vMem = vOwners[i];
                  if (vMem != null) {
                    // On soustrait à l'objectif (qui peut passer en négatif ...) La mémoire libérée
                    // Et ce, uniquement pour les adhérents qui ont la priorité adéquate ...
                    vObjective -= vMem.freeMemory(vPriority);
                  }
                }
                // On incrémente la priorité
                vPriority++;

                // Tant que l'on a pas atteint notre objectif & (ou) la priorité maximum
                if (vObjective <= 0 || vPriority > vMaxPriority) {
                  // Stop once enough has been released or the allowed priority is exhausted. Each
                  // pass calls every owner again with the next priority.
                  break;
                }
              }

              if (vTs > 0) {
                vTs = System.currentTimeMillis() - vTs;
                StringBuilder vBuf = new StringBuilder(255);
                vBuf.append("Garbage memory");
                vBuf.append("\nTarget : ").append(vMemObjective);
                // The objective may go negative, so the realized amount can exceed the target.
                vBuf.append("\nRealized : ").append(vMemObjective - vObjective);
                vBuf.append("\nPriority reached (1 to ").append(vMaxPriority).append(") : ").append(vPriority - 1);
                vBuf.append("\nProcessing time (ms) : ").append(vTs);
                sTrace.publishDebug(vBuf.toString());
              }
            }
          }
        }
        // Re-arm with a fresh sentinel, otherwise the thread would block forever after the first
        // cycle. The catch below re-arms as well if a Throwable escapes earlier in the same try.
        fRef = new SoftReference<Object>(new Object(), fQueue);
      } catch (Throwable e) {
        fRef = new SoftReference<Object>(new Object(), fQueue);
        LogMgr.publishException(e, "Echec lors d'une purge m\u00e9moire. ");
      }
    }
  }

  /**
   * Null is ignored. Registering the same owner twice creates two slots.
   */
  public synchronized static void registerMemoryOwner(IMemoryOwner pMemOwner) {
    if (pMemOwner == null) {
      return;
    }
    if (sNbMemoryOwners < sMemoryOwners.length) {
      // Reuse the first free slot
      for (int i = 0; i < sMemoryOwners.length; i++) {
        if (sMemoryOwners[i] == null) {
          sMemoryOwners[i] = pMemOwner;
          // Increase owners number
          sNbMemoryOwners++;
          return;
        }
      }
    }
    // Copy activity in a new bigger tab
    IMemoryOwner[] vNew = new IMemoryOwner[sMemoryOwners.length * 2];
    System.arraycopy(sMemoryOwners, 0, vNew, 0, sMemoryOwners.length);

    // Assign a new entry
    vNew[sMemoryOwners.length] = pMemOwner;
    // rebind
    sMemoryOwners = vNew;
    // Increase activity number
    sNbMemoryOwners++;
  }

  /**
   * Removes only the first matching slot. The array never shrinks.
   */
  public synchronized static void unregisterMemoryOwner(IMemoryOwner pMemOwner) {
    // Remove the activity off the table
    // We don't perform array contraction
    if (pMemOwner == null) {
      return;
    }
    for (int i = 0; i < sMemoryOwners.length; i++) {
      if (sMemoryOwners[i] == pMemOwner) {
        // pin reset
        sMemoryOwners[i] = null;
        // Decrease activity number
        sNbMemoryOwners--;
        return;
      }
    }
  }
}
