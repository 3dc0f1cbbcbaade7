package eu.velvevo.commons.log;

/**
 * Un TracePoint défini un un endroit où une trace informative peut être publiée statiquement ou dynamiquement, et filtrée selon l'activation
 * du TracePoint.
 * 
 */
public class TracePoint implements Comparable {

  protected String fCode = null;
  protected String fDisplayName = null;
  protected boolean fStatus = false;

  /**
   * Package-private: instances are only created through TraceMgr.register. A null display name
   * defaults to the code.
   */
  TracePoint(String pCode, String pDisplayName) {
    fCode = pCode;
    fDisplayName = (pDisplayName == null) ? pCode : pDisplayName;
  }

  public String getCode() {
    return fCode;
  }

  public String getDisplayName() {
    return fDisplayName;
  }

  /** Description de la trace : son nom d'affichage quand il diffère de son code, sinon null. */
  public String getDescription() {
    return fDisplayName.equals(fCode) ? null : fDisplayName;
  }

  /** Status actif ou non de ce tracePoint */
  public boolean getStatus() {
    return fStatus;
  }

  /** Teste le status d'activation du tracePoint ET celui du thread courant */
  public boolean isEnabled() {
    // Requires both the point's own status and the current thread's status.
    return fStatus && TraceMgr.isCurrentThreadTracesEnabled();
  }

  /**
   * Publie une trace de niveau info.
   * 
   * @param pText
   *          Message de la trace.
   * @param pVariables
   *          Variables du message à la mode String.format (syntaxe : "Message avec deux paramètres %s et %s").
   */
  public void publishDebug(String pText, Object... pVariables) {
    // None of the publish methods checks isEnabled(); callers test it first, as ServletBase does.
    // Despite its name, this publishes at Info level.
    LogMgr.publishTrace(pText, ILogMsg.LogType.Info, pVariables);
  }

  /**
   * Publie l'erreur associée.
   * 
   * @param pText
   *          Message de l'erreur.
   * @param pVariables
   *          Variables du message à la mode String.format (syntaxe : "Message avec deux paramètres %s et %s").
   */
  public void publishError(String pText, Object... pVariables) {
    LogMgr.publishTrace(pText, ILogMsg.LogType.Error, pVariables);
  }

  /**
   * Publie l'erreur fatale associée.
   * 
   * @param pText
   *          Message de l'erreur.
   * @param pVariables
   *          Variables du message à la mode String.format (syntaxe : "Message avec deux paramètres %s et %s").
   */
  public void publishFatalError(String pText, Object... pVariables) {
    LogMgr.publishTrace(pText, ILogMsg.LogType.FatalError, pVariables);
  }

  /**
   * Publie l'avertissement associé.
   * 
   * @param pText
   *          Message de l'avertissement.
   * @param pVariables
   *          Variables du message à la mode String.format (syntaxe : "Message avec deux paramètres %s et %s").
   */
  public void publishWarning(String pText, Object... pVariables) {
    LogMgr.publishTrace(pText, ILogMsg.LogType.Warning, pVariables);
  }

  public void setDisplayName(String newDisplayName) {
    fDisplayName = newDisplayName;
  }

  public void setStatus(boolean pEnabled) {
    fStatus = pEnabled;
  }

  //
  // Implémentation de Comparable
  //

  @Override
  public int compareTo(Object pObject) {
    // Ordering uses the code alone. A non-TracePoint argument throws ClassCastException.
    return fCode.compareTo(((TracePoint) pObject).fCode);
  }

  //
  // Implémentation de equals()
  //

  @Override
  public boolean equals(Object pObject) {
    // Equality also uses the code alone; display name and status are ignored.
    if ((pObject != null) && (pObject instanceof TracePoint)) {
      return fCode.equals(((TracePoint) pObject).fCode);
    }
    return false;
  }
}
