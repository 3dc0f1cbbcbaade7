package eu.velvevo.core.agt.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * Aspect d'un contexte d'agents (ContextAgt) portant les données d'entrée des agents, par nom.
 */
public class CtxAdapterAgtInputs {

  /**
   * Created on the first non-null value, so a context with no inputs holds no map.
   */
  protected Map<String, Object> fInputs = null;

  public Object getInput(String pName) {
    return fInputs != null ? fInputs.get(pName) : null;
  }

  /**
   * Une valeur nulle retire la donnée.
   */
  public void setInput(String pName, Object pValue) {
    // Removing from a map that was never created does nothing.
    if (pValue == null) {
      if (fInputs != null) fInputs.remove(pName);
    } else {
      if (fInputs == null) fInputs = new HashMap<String, Object>();
      fInputs.put(pName, pValue);
    }
  }
}
