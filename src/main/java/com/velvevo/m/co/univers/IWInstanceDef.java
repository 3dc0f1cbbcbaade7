package com.velvevo.m.co.univers;

import com.velvevo.m.co.instance.IWInstFormation;

/**
 * Définition d'une instance de formation : sa prescription, ses rôles et les acteurs de chaque
 * rôle, son intitulé et son icône.
 */
public interface IWInstanceDef {

  /**
   * L'instance de cette définition, chargée (ou créée) au besoin.
   */
  public IWInstFormation wGetInstance() throws Exception;

  public IWInstFormation wLoadInstance() throws Exception;

  /**
   * Supprime les données de l'instance (la définition reste).
   */
  public void wDeleteInstance() throws Exception;

  /**
   * Oublie l'instance chargée en mémoire (ses données restent).
   */
  public void wPurgeInstance();

  public void wSetId(String pId) throws Exception;

  public String hGetID() throws Exception;

  public String hGetPrescriptionId();

  public String hGetIntitule();

  public String hGetIcone();

  public String[] hGetRolesCodes();

  /**
   * Pour chaque rôle (même ordre que hGetRolesCodes), les comptes des acteurs.
   */
  public String[][] hGetActeursId();

  public String[] hGetActeursIdByRole(String pRole);

  public boolean hIsUserRole(String pRole, String pAccount);

  public void wSetPrescriptionId(String pPrescriptionId) throws Exception;

  public void wSetIntitule(String pIntitule) throws Exception;

  public void wSetIcone(String pIcone) throws Exception;

  /**
   * Index i of the roles matches index i of hGetActeursId, so both setters must keep the same
   * order and length.
   */
  public void wSetRolesCodes(String[] pRolesCodes) throws Exception;

  public void wSetActeursId(String[][] pActeursId) throws Exception;
}
