package com.velvevo.m.co.agent;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IHDonneeCalculate;

/**
 * Agent qui produit un résultat calculé pour un dialogue.
 */
public interface IWAgentAvecResultat extends IWAgent {

  /**
   * pArguments is untyped; each agent decides what form it accepts.
   */
  public IHDonneeCalculate hGetResultat(IHDialog pDialog, Object pArguments) throws Exception;
}
