package eu.velvevo.wspodb.config;

import com.orientechnologies.orient.core.config.OGlobalConfiguration;
import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.storage.OStorage;

import eu.velvevo.orient.IDbLifeCycleListener;
import eu.velvevo.orient.engine.DbDriver;
import eu.velvevo.orient.init.DbDriverLoader;
import eu.velvevo.orient.manager.blob.impl.BlobStMgr;
import eu.velvevo.orient.manager.counter.CounterMgr;
import eu.velvevo.orient.manager.index.impl.IndexMonoRidStMgr;
import eu.velvevo.orient.manager.scheduler.SchedulerStMgr;
import eu.velvevo.orient.manager.sharedtree.SharedTreeStMgr;
import eu.velvevo.orient.manager.transacnumber.TransacNumberStMgr;
import eu.velvevo.wspodb.manager.reposprops.ReposPropertiesMgr;
import eu.velvevo.wspodb.manager.scid.ScIdFactoryMgr;
import eu.velvevo.wspodb.wsp.histo.HistoDbListener;
import eu.velvevo.wspodb.wsp.vers.VersionDbListener;

/**
 * Classe qui construit le driver. On y défini :
 * <ul>
 * <li>les listeners
 * <li>les sous-managers
 * </ul>
 */
public class WspDbDriverLoader extends DbDriverLoader {

  /**
   * Listener that makes sure the roots cluster exists when a database is created. Deleting a
   * database needs no work here.
   */
  protected static class DefautDbListener implements IDbLifeCycleListener {
    /** {@inheritDoc} */
    public void onCreate(ODatabase pDatabase) {
      // A negative id means the cluster is absent. The check stops onCreate from adding a second
      // cluster with the same name when it already exists.
      if (pDatabase.getClusterIdByName(WspOdbSchema.CLUSTER_ROOTS) < 0) {
        // => cluster de type physique
        pDatabase.addCluster(WspOdbSchema.CLUSTER_ROOTS, OStorage.CLUSTER_TYPE.PHYSICAL, new Object[0]);
      }
    }

    /** {@inheritDoc} */
    public void onDelete(ODatabase pDatabase) {
    }
  }

  /**
   * Builds a fully configured driver. It is static so it can be used without a loader instance;
   * createDbDriver only delegates to it.
   */
  public static DbDriver createWspDbDriver(String pName, String pDbUrl) {

    // Force la synchronisation des transactions et l'usage des fichiers de logs.
    OGlobalConfiguration.TX_COMMIT_SYNCH.setValue(true);
    // OGlobalConfiguration is process-wide, so these settings apply to every OrientDB database in
    // the JVM, not only this driver. They are set before the driver is built.
    OGlobalConfiguration.TX_USE_LOG.setValue(true);
    OGlobalConfiguration.TX_LOG_SYNCH.setValue(true);

    // Création du driver
    DbDriver vDbDriver = new DbDriver(pName, pDbUrl);

    // Déclaration de la version de la base la plus recente
    vDbDriver.setTargetDbVersion(WspOdbSchema.DBVERSION_WSP, 0);

    // Initialisation des types de la base
    WspOdbTypes.init();

    // Enregistrement des listeners ODB
    vDbDriver.registerDbLifeCycleListener(new DefautDbListener());
    // Listeners are registered after the default one, which creates the roots cluster.
    vDbDriver.registerDbLifeCycleListener(new HistoDbListener());
    vDbDriver.registerDbLifeCycleListener(new VersionDbListener());

    // Enregistrement des managers (aka types de données) de niveau 1
    vDbDriver.addManager(new SharedTreeStMgr(vDbDriver));
    vDbDriver.addManager(new BlobStMgr(vDbDriver));

    // Enregistrement des autres managers de niveau 1 (ceux qui ne sont pas attachés à un autre type de données) 
    vDbDriver.addManager(new ScIdFactoryMgr(vDbDriver));
    // The Scid index manager is keyed by MGRKEY_SCIDINDEX and bound to the WspOdbTypes.TREE_SCID
    // structure. WspOdbTypes.init() above runs before this call.
    vDbDriver.addManager(new IndexMonoRidStMgr<>(WspOdbSchema.MGRKEY_SCIDINDEX,vDbDriver).setStructTree(WspOdbTypes.TREE_SCID));
    vDbDriver.addManager(new TransacNumberStMgr(WspOdbSchema.MGRKEY_TOUCHSTAMPFACTORY, vDbDriver));

    //Compteur propre à la synchro - il attribue des numéros incrémentaux aux synchroServerId des nouveaux sites synchronisés
    vDbDriver.addManager(new CounterMgr(WspOdbSchema.MGRKEY_SYNCHSERVERIDFACTORY, vDbDriver).setOffsetBySeries(1));
    vDbDriver.addManager(new ReposPropertiesMgr(vDbDriver));
    vDbDriver.addManager(new SchedulerStMgr(vDbDriver));

    return vDbDriver;
  }

  @Override
  protected DbDriver createDbDriver(String pName, String pDbUrl)  {
    return createWspDbDriver(pName, pDbUrl);
  }
}
