package com.velvevo.m.bdp.item.fs;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.repos.wsptype.WspType;

/**
 * Mise à jour du type d'un workspace fs : bascule directe vers le nouveau type, ou migration (WspMigrator) puis
 * bascule. Le type courant est noté à la création : si un autre changement est passé entretemps, la mise à jour
 * est refusée (checkConcurrentUpdate).
 */
public class WspTypeUpdater implements IWspHandler.IWspTypeUpdater {

  protected WspHandler fWspHandler;

  protected WspType fNewWspType;

  protected WspType fOldWspType;

  public WspTypeUpdater(WspHandler pWspHandler, WspType pNewWspType) {
    fWspHandler = pWspHandler;
    fNewWspType = pNewWspType;
    // The type at creation is the reference for checkConcurrentUpdate.
    fOldWspType = pWspHandler.getWspType();
  }

  @Override
  public IWspHandler getWspHandler() {
    return fWspHandler;
  }

  @Override
  public WspType getNewWspType() {
    return fNewWspType;
  }

  /**
   * Echoue si le type du workspace a changé depuis la création de cet updater.
   */
  public void checkConcurrentUpdate() throws Exception {
    // Compared by identity: any other WspType instance counts as a concurrent change.
    if (fWspHandler.getWspType() != fOldWspType) throw LogMgr.newException("The type of workspace '%s' has been updated meanwhile.", fWspHandler.getCode());
  }

  @Override
  public boolean isMigrationNeeeded() throws Exception {
    return new WspMigrator(this, true).isMigrationNeeded();
  }

  @Override
  public ILogMsg getPreconditionsForMigration() throws Exception {
    return new WspMigrator(this, true).checkPreconditions();
  }

  /**
   * Enregistre le nouveau type dans la définition du workspace (ce qui vide ses caches) puis décharge le workspace,
   * qui sera rechargé avec ce type.
   */
  @Override
  public void switchToNewWspType() throws Exception {
    synchronized (fWspHandler) {
      // Check and save happen under the handler lock, so two updaters cannot both pass the check.
      checkConcurrentUpdate();
      fWspHandler.xSaveWspType(fNewWspType);
      // Unloaded after saving, so the next load uses the new type.
      fWspHandler.unload();
    }
  }

  /**
   * Lance la migration dans un thread ; la bascule vers le nouveau type suit une migration réussie.
   */
  @Override
  public void migrateAndSwitchToNewWspType() throws Exception {
    migrateAndSwitchToNewWspType(ThreadUser.getUser());
  }

  /**
   * Comme migrateAndSwitchToNewWspType(), la migration s'exécutant sous l'utilisateur pUser (null : aucun).
   */
  public void migrateAndSwitchToNewWspType(final IUser pUser) throws Exception {
    checkConcurrentUpdate();
    final WspMigrator vMigrator = new WspMigrator(this, true);
    // When the handler refuses the migration, no thread is started.
    if (!fWspHandler.xStartMigration(vMigrator)) throw LogMgr.newException("Workspace '%s' is not ready for a migration.", fWspHandler.getCode());
    Thread vThread = new Thread("Migration of workspace " + fWspHandler.getCode()) {
      @Override
      public void run() {
        // The migration runs as the user captured by the caller, not as whatever the new thread
        // would otherwise have.
        ThreadUser.setUser(pUser);
        vMigrator.run();
      }
    };
    // A daemon thread does not keep the JVM alive if the migration is still running at shutdown.
    vThread.setDaemon(true);
    vThread.start();
  }
}
