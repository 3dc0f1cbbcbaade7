package eu.velvevo.commons.log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Static registry of trace points keyed by code. The register overloads synchronize on
 * TraceMgr.class, so a given code always maps to a single TracePoint instance.
 */
public abstract class TraceMgr {

  // Traces déclarées, indexées par leur code
  static protected HashMap<String, TracePoint> sTraces = new HashMap();

  // Valeur du thread (ou ses parents) indique si le thread est interessé par recevoir les traces
  // null il ne l'est pas,
  // non null il l'est
  static protected InheritableThreadLocal<String> sThreadTrace = new InheritableThreadLocal<String>();

  static protected boolean sThreadSelective = false;

  /**
   * Permet d'obtenir une trace.
   * 
   * @param pCode
   *          Code de la trace (identifiant).
   * @return Trace ou null si inconnue.
   */
  static public final TracePoint getTrace(String pCode) {
    return sTraces.get(pCode);
  }

  /**
   * Donne la liste des traces déclarées.
   * 
   * @return itérateur sur une copie de la liste des TracePoint, sans ordre garanti.
   */
  static public final java.util.Iterator<TracePoint> listTraces() {
    // Iterates over a copy, so the registry may change meanwhile. The order follows the
    // HashMap.
    java.util.List<TracePoint> vTracesListee = new ArrayList(sTraces.values());
    return vTracesListee.iterator();
  }

  /**
   * Teste le status du thread courant.
   * Si on est pas en mode selectif, renvoi true
   * A utilisé par exemple juste apres un getTrace :
   * TracePoint vTrace = TraceMgr.getTrace(...); <br>
   * if ( isCurrentThreadTracesEnabled() && vTrace.getStatus() )<br>
   * >> {faire quelque chose}
   * 
   * @return
   */
  static public final boolean isCurrentThreadTracesEnabled() {
    // Outside selective mode every thread is enabled. In selective mode only threads with a
    // non-null value are enabled. InheritableThreadLocal copies that value into a child thread
    // when the child is created.
    return !sThreadSelective || sThreadTrace.get() != null;
  }

  /**
   * Enregistrement d'un nouveau TracePoint, ou récuperation d'un TracePoint existant.
   * 
   * @param pCode
   *          Code (identifiant) de la TracePoint. Cet identifiant doit comprendre le nom de la classe pour garantir son unicité.
   */
  static public final synchronized TracePoint register(String pCode) {
    return register(pCode, null);
  }

  /**
   * Enregistrement d'un nouveau TracePoint, ou récuperation d'un TracePoint existant.
   * 
   * @param pCode
   *          Code (identifiant) de la TracePoint. Cet identifiant doit comprendre le nom de la classe pour garantir son unicité.
   * @param pDisplayName
   *          Nom d'affichage humain de la TracePoint.
   */
  static public final synchronized TracePoint register(String pCode, String pDisplayName) {
    // An existing point keeps its status. Its display name is replaced only by a non-null one.
    TracePoint vTrace = sTraces.get(pCode);
    if (vTrace == null) {
      vTrace = new TracePoint(pCode, pDisplayName);
      sTraces.put(pCode, vTrace);
    } else if (pDisplayName != null) {
      vTrace.setDisplayName(pDisplayName);
    }
    return vTrace;
  }

  /**
   * Enregistrement d'un nouveau TracePoint, ou récuperation d'un TracePoint existant.
   * Utilisable au niveau des "static initializers" pour activer certains traces par défaults.
   * 
   * @param pCode
   *          Code (identifiant) de la TracePoint. Cet identifiant doit comprendre le nom de la classe pour garantir son unicité.
   * @param pDisplayName
   *          Nom d'affichage humain de la TracePoint.
   * @param pIsStaticActive
   *          Status à appliquer.
   */
  static public final synchronized TracePoint register(String pCode, String pDisplayName, boolean pIsStaticActive) {
    // Overwrites the status even when the point already exists, so the last three-argument
    // registration wins over any earlier enableTrace.
    TracePoint vTrace = register(pCode, pDisplayName);
    vTrace.setStatus(pIsStaticActive);
    return vTrace;
  }

  static public final void enableTrace(String pCodeTrace, boolean pTrace) {
    try {
      // Registers unknown codes, so a trace can be enabled before its owning class registers it.
      // The status survives a later one- or two-argument register.
      TracePoint vTrace = register(pCodeTrace);
      vTrace.setStatus(pTrace);
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
  }

  /**
   * Pour les thread selectifs, ajout ou retrait du thread appelant. Un Thread en mode selectif output les traces pour lequelles la trace
   * definie ce droit. Exemple d'usage :
   * <code>
   * public void run() {
   *        TraceMgr.setCurrentThreadTraces(true);
   *        ...
   *        instruction à tracer...
   *        ...
   *  }     
   * </code>
   * @param pTrace
   */
  static public final void setCurrentThreadTraces(boolean pTrace) {
    // Ignored outside selective mode, so selective mode must be switched on before threads mark
    // themselves.
    if (sThreadSelective) {
      sThreadTrace.set(pTrace ? "ThreadActiveTrace" : null);
    }
  }

  static public final boolean isThreadSelectiveMode() {
    return sThreadSelective;
  }

  /**
   * Demande d'activer la technique des threads selectifs.
   * 
   * @param pMode
   *          true ou false
   */
  static public final void setThreadSelectiveMode(boolean pMode) {
    // Switching the mode never clears the per-thread values; they apply again if the mode is
    // turned back on.
    sThreadSelective = pMode;
  }
}
