package eu.velvevo.commons.log;

import java.util.concurrent.TimeUnit;

/**
 * Un ChronoPoint mesure la durée d'un traitement à un endroit du code :
 * <code>long vT = sChrono.begin(); ... sChrono.end(vT);</code>. Les mesures ne sont cumulées que
 * si le ChronoPoint est activé. Successeur de com.velvevo.s.fw.chrono.HChrono.
 */
public class ChronoPoint implements Comparable<ChronoPoint> {

  /** Résultat cumulé des mesures (en unités de getTimeUnit()). */
  public static class ChronoPointResult {
    public double average;
    public long min;
    public long max;
    public long count;
    public long total;
  }

  protected String fCode;
  protected String fDescription;
  /**
   * Volatile so that enabling from another thread is seen by begin and end without locking.
   */
  protected volatile boolean fEnabled;
  protected TimeUnit fTimeUnit = TimeUnit.MILLISECONDS;

  protected long fCount = 0;
  protected long fTotal = 0;
  /**
   * These sentinels make the first measure become both min and max.
   */
  protected long fMin = Long.MAX_VALUE;
  protected long fMax = Long.MIN_VALUE;

  /** Instances créées uniquement par ChronoMgr.register. */
  ChronoPoint(String pCode, String pDescription) {
    fCode = pCode;
    fDescription = pDescription;
  }

  public String getCode() {
    return fCode;
  }

  public String getDescription() {
    return fDescription;
  }

  void setDescription(String pDescription) {
    fDescription = pDescription;
  }

  public boolean isEnabled() {
    return fEnabled;
  }

  public void setEnabled(boolean pEnabled) {
    fEnabled = pEnabled;
  }

  public TimeUnit getTimeUnit() {
    return fTimeUnit;
  }

  /** @return l'instant de début de la mesure, ou -1 si le chrono n'est pas activé. */
  public long begin() {
    if (!fEnabled) return -1;
    // The value only makes sense when passed back to end of the same chrono.
    return fTimeUnit == TimeUnit.MILLISECONDS ? System.currentTimeMillis() : System.nanoTime();
  }

  /** Fin de la mesure commencée par begin() (ignorée si begin() a rendu -1). */
  public void end(long pBegin) {
    // A chrono disabled between begin and end drops that measure.
    if (pBegin < 0 || !fEnabled) return;
    long vDuration = (fTimeUnit == TimeUnit.MILLISECONDS ? System.currentTimeMillis() : System.nanoTime()) - pBegin;
    // The duration is computed outside the lock. Only the accumulation is synchronized, so count,
    // total, min and max stay consistent with each other.
    synchronized (this) {
      fCount++;
      fTotal += vDuration;
      if (vDuration < fMin) fMin = vDuration;
      if (vDuration > fMax) fMax = vDuration;
    }
  }

  public synchronized boolean hasMeasures() {
    return fCount > 0;
  }

  public synchronized ChronoPointResult computeResult() {
    ChronoPointResult vResult = new ChronoPointResult();
    vResult.count = fCount;
    vResult.total = fTotal;
    // With no measures, min, max and average stay 0 in the result rather than exposing the
    // sentinels.
    if (fCount > 0) {
      vResult.min = fMin;
      vResult.max = fMax;
      vResult.average = ((double) fTotal) / fCount;
    }
    return vResult;
  }

  /** Efface les mesures cumulées. */
  public synchronized void reset() {
    // The min and max sentinels must be restored as well, or the next measure would not reset
    // them.
    fCount = 0;
    fTotal = 0;
    fMin = Long.MAX_VALUE;
    fMax = Long.MIN_VALUE;
  }

  @Override
  public int compareTo(ChronoPoint pOther) {
    // Orders chronos by code, which ChronoMgr keeps unique.
    return fCode.compareTo(pOther.fCode);
  }

  @Override
  public String toString() {
    return fCode;
  }
}
