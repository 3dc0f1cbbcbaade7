/*
 * Declares how a universe's training instances are found, created, reset, purged and deleted. It
 * works through their definitions (IWInstanceDef) and the loaded instances (IWInstFormation). The
 * universe is handed over by wInitBegin and wInitEnd, and wUnloadUnivers and wRemoveUnivers act on
 * the manager when the universe is unloaded or removed.
 */
package com.velvevo.m.co.univers;

import com.velvevo.m.co.instance.IWInstFormation;

import java.util.Collection;

/**
 * Gestionnaire des instances de formation d'un univers.
 */
public interface IWInstancesMgr {

  /**
   * L'instance chargée de cet id, null si elle n'existe pas.
   */
  public IWInstFormation hGetInstanceById(String pId) throws Exception;

  public IWInstanceDef hGetInstancesDefById(String pId);

  public Collection hGetInstancesDefByActeur(String pAccount);

  public Collection hGetInstancesDefByPrescr(String pId);

  /**
   * The values are laid out as in IWInstanceDef: the prescription id, the role codes, and for each
   * role the accounts of its actors.
   */
  public Collection hGetInstancesDefByValues(String pPrescrId, String[] pRolesCodes, String[][] pActeursId);

  public IWInstanceDef hNewInstanceDef(IWInstanceDef pInstanceDef) throws Exception;

  public IWInstanceDef hNewInstanceDef(String pPrescrId, String[] pRoleCodes, String[][] pActeursId) throws Exception;

  public IWInstanceDef hResetInstanceById(String pId) throws Exception;

  public void hDeleteInstanceDef(IWInstanceDef pInstDef) throws Exception;

  public void hDeleteInstanceDefByPrescr(String pPrescrId) throws Exception;

  public void hPurgeInstanceById(String pId);

  public void hPurgeInstanceByPrescr(String pPrescrId);

  public void wInstanceDefUpdated(IWInstanceDef pInstanceDef, int pModif) throws Exception;

  public void wInitBegin(IWUnivers pUnivers) throws Exception;

  public void wInitEnd(IWUnivers pUnivers) throws Exception;

  public void wRemoveUnivers() throws Exception;

  public void wUnloadUnivers() throws Exception;
}
