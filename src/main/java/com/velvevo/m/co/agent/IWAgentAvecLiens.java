package com.velvevo.m.co.agent;

import com.velvevo.m.co.dialog.IHDialog;

/**
 * Agent qui donne la liste de ses agents liés selon des critères.
 */
public interface IWAgentAvecLiens extends IWAgent {

  /**
   * null si l'agent n'a pas d'agents liés pour ces critères.
   */
  public IWAgent[] hGetAgentsLies(IHDialog pDialog, Object pCriteres) throws Exception;
}
