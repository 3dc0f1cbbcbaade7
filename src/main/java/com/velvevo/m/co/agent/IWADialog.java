package com.velvevo.m.co.agent;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.instance.IWInstFormation;

import java.util.List;

/**
 * Dialogue d'un agent.
 */
public interface IWADialog extends IHDialog {

  public IWAgent hGetAgent();

  /**
   * Agents ancêtres, racine en premier ; l'agent courant n'y est pas.
   */
  public List hGetHier();

  /**
   * Should keep the hGetHier order: root first, with the current agent left out.
   */
  public void hSetHier(List pHier);

  public String hGetIdInstance();

  public IWInstFormation hGetInstance();

  public String hGetUrlInInstance() throws Exception;

  public IWAgent hGoToAgent(String pUrlDest) throws Exception;
}
