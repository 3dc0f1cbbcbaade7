package com.velvevo.m.co.service;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IWSDonnee;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWUnivers;

import java.io.Serializable;

/**
 * Service de l'ancienne génération, rattaché à une prescription (ancre "/p") ou directement à
 * l'univers (ancre "/u"). Chaque requête ouvre un dialogue IWSDialog du service.
 */
public interface IWService extends Serializable {

  public String hGetAncre();

  public String hGetCode();

  public IWSDonnee hGetDescriptif();

  public IWSDonnee hGetIcone();

  public IWSDonnee hGetIntitule();

  public IWPrescription hGetPrescription();

  public IWUnivers hGetUnivers();

  /**
   * Urn du service dans l'univers : "/u/code" ou "/p/idprescription/code".
   */
  public String hGetUrn();

  public IWSDialog hNewDialog();

  /**
   * Nouveau dialogue qui hérite du contexte du dialogue pDialogBase.
   */
  public IWSDialog hNewDialog(IHDialog pDialogBase);

  public String wGetUrlPublication();

  /**
   * Initialises the service under a prescription; its urn then has the form
   * "/p/idprescription/code".
   */
  public void wInit(IWPrescription pPrescription, String pCode) throws Exception;

  /**
   * Initialises the service directly on the universe; its urn then has the form "/u/code".
   */
  public void wInit(IWUnivers pUnivers, String pCode) throws Exception;

  public String wNewPublicationRessource(String pExtension) throws Exception;

  /**
   * WUnivers.wUnload calls this for each service. A failure is logged, and the other services are
   * still removed.
   */
  public void wRemoveService() throws Exception;

  public void wSetUrlPublication(String pUrlPublication);
}
