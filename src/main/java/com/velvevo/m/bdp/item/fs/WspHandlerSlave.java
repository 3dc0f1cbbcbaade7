package com.velvevo.m.bdp.item.fs;

import eu.velvevo.wsp.provider.IWspDefinition;

/**
 * Workspace dont le type est partagé (mode fSharedWspType du dépôt) : à l'activation, il s'attache au workspace
 * maître de son type (fWspMaster), créé au besoin par le dépôt. Le dépôt décharge le maître quand plus aucun
 * esclave ne lui est attaché.
 */
public class WspHandlerSlave extends WspHandler {

  /** Le maître du type de ce workspace, null tant que le workspace n'est pas activé. */
  protected WspHandler fWspMaster = null;

  public WspHandlerSlave(HRepositoryFs2 pRepos, IWspDefinition pWspDef) {
    super(pRepos, pWspDef);
  }

  @Override
  protected void xActivateWsp() {
    // The master is looked up only once the type is known, and only if none is attached yet. It is
    // attached before the base activation runs.
    if (fWspType != null && fWspMaster == null) fWspMaster = fRepos.xGetWspMaster(fWspType);
    super.xActivateWsp();
  }

  @Override
  public synchronized int unload() {
    int vResult = super.unload();
    // Cleared after unloading so that the next activation attaches to the master again.
    fWspMaster = null;
    return vResult;
  }
}
