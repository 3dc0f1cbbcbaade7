package com.velvevo.m.co.service;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IHDonneeCalculate;

/**
 * Service qui produit un résultat calculé pour un dialogue.
 */
public interface IWServiceAvecResultat extends IWService {

  /**
   * Computes the result for pDialog from pArguments.
   */
  public IHDonneeCalculate hGetResultat(IHDialog pDialog, Object pArguments) throws Exception;
}
