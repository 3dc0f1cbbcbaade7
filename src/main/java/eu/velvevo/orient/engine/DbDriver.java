/*
 * Pools OrientDB database connections for one storage URL and runs version migrations on the
 * storage the first time a connection is acquired. The driver keeps a stack of idle PooledDb
 * instances: acquireDatabase takes one or builds a new one, and PooledDb.close hands it back
 * through release, which either pools it or force-closes it. A per-thread slot lets one connection
 * be bound to the current thread through openThreadLocalDatabase and closeThreadLocalDatabase.
 * Managers, lifecycle listeners and migration listeners registered on the driver are called at
 * startup, at shutdown, when a database is created or deleted, and at each migration step. close
 * leaves the driver able to start again, while kill clears its state for good.
 */
package eu.velvevo.orient.engine;

import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.config.OGlobalConfiguration;
import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.db.ODatabaseListener;
import com.orientechnologies.orient.core.db.ODatabasePooled;
import com.orientechnologies.orient.core.db.ODatabaseRecordThreadLocal;
import com.orientechnologies.orient.core.record.ORecord;
import com.orientechnologies.orient.core.record.ORecordFactoryManager;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.IDbLifeCycleListener;
import eu.velvevo.orient.DbDriverProvider;
import eu.velvevo.orient.DbMigrationDef;
import eu.velvevo.orient.IDbMigrationListener;
import eu.velvevo.orient.IDbMigrationTask;
import eu.velvevo.orient.IStorage;
import eu.velvevo.orient.IStorageTxListener;
import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.orient.recordstruct.impl.RecordStructImpl;
import eu.velvevo.orient.recordstruct.impl.SubRecordStructImpl;
import eu.velvevo.orient.recordstruct.struct.StructProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DbDriver implements IDbDriver {

  static {
    // Runs once when the class is loaded, so the custom engine and both record types are known to
    // Orient before any driver loads a storage. Each factory builds an empty record of its class,
    // and StructProvider.load runs only after both declarations.
    Orient.instance().registerEngine(new EngineLocalSc());
    Orient.instance().getRecordFactoryManager().declareRecordType(RecordStructImpl.RECORD_TYPE, "struct", (Class) RecordStructImpl.class, new ORecordFactoryManager.ORecordFactory() {
      public ORecord<?> newRecord() {
        return new RecordStructImpl<>();
      }
    });
    Orient.instance().getRecordFactoryManager().declareRecordType(SubRecordStructImpl.SUBRECORD_TYPE, "subrecord", (Class) SubRecordStructImpl.class, new ORecordFactoryManager.ORecordFactory() {
      public ORecord<?> newRecord() {
        return new SubRecordStructImpl<>();
      }
    });
    StructProvider.load();
  }

  /**
   * A connection that belongs to one driver. fDbStatus records whether it sits idle in the pool,
   * is held by a caller or is bound to a thread, and close reads it to choose between returning
   * the instance, dropping it or only warning. The instance registers itself as its own listener,
   * so database creation and deletion reach the driver's lifecycle listeners.
   */
  protected static class PooledDb extends DatabaseStructTx implements ODatabasePooled, ODatabaseListener {

    protected final DbDriver fOwnerPool;
    /**
     * Set directly only by the constructor, to inUse because a new instance goes straight to a
     * caller; later changes go through setStatus.
     */
    protected DbStatus       fDbStatus;

    protected enum DbStatus {
      inPool, inUse, inThreadLocal
    }

    protected PooledDb(DbDriver pOwnerPool) {
      // Uses the driver's normalized URL, the same one the driver loads its storage from.
      super(pOwnerPool.fUrlDb);
      fOwnerPool = pOwnerPool;
      fDbStatus = DbStatus.inUse;
      registerListener(this);
    }

    /**
     * Try to open or create the database inside the storage created by the Driver.
     */
    void createOrOpen() {
      // The driver's credentials are used for an existing database; a missing database is created
      // instead of opened.
      if (exists())
        super.open(fOwnerPool.fUser, fOwnerPool.fPassWord);
      else
        super.create();
    }

    /**
     * Called by the driver to change the status of the database. Only this method have to be used to do a status change at this level.
     * 
     * @param pStatus The new status.
     * @param pCheckTransactionStatus true if transaction in progress must be aborted.
     */
    void setStatus(DbStatus pStatus, boolean pCheckTransactionStatus) {
      // The status is stored first. Only inUse and inThreadLocal then get the transaction check
      // and become the current database of the calling thread; inPool changes nothing else. With
      // the check on, the stack is reset to zero, any pending transaction is rolled back, and a
      // warning reports the old depth, e.g. a stack of 2 is logged as fTransactionStack=2.
      fDbStatus = pStatus;
      if (fDbStatus == DbStatus.inUse || fDbStatus == DbStatus.inThreadLocal) {
        // check that no transaction is in course.
        if (pCheckTransactionStatus && (this.isInTransaction() || fTransactionStack != 0)) {
          int vTransactionStack = fTransactionStack;
          fTransactionStack = 0;
          this.rollback();
          LogMgr.publishException("Set database status 'inUse' with pending transaction (fTransactionStack=" + vTransactionStack + ")", ILogMsg.LogType.Warning);
        }
        setCurrentDatabaseinThreadLocal();
      }
    }

    void forceDelete() {
      // Calls the inherited delete(), the overridden one being forbidden for pool users.
      super.delete();
    }

    /* ********************************************************************************************** */
    /*** Implementation of IDatabase ***/
    /* ********************************************************************************************** */

    @Override
    public PooledDb open(String pUserName, String pUserPassword) {
      // Credentials are ignored because the real open happens in createOrOpen, so a caller's open
      // only verifies that the instance is usable and returns it.
      checkOpeness();
      return this;
    }

    @Override
    public void delete() {
      throw new UnsupportedOperationException("Database instance was retrieved from a pool. You can't delete the database in this way. Please use directly IDatabaseTx.delete()");
    }

    @Override
    public void close() {
      // An already closed instance is left alone. Only inUse instances are released. A
      // thread-bound one must first be switched back to inUse, as closeThreadLocalDatabase does,
      // and one already in the pool only produces a warning.
      if (isClosed())
        return;
      switch (fDbStatus) {
      case inUse:
        if (isInTransaction()) {
          // A pending transaction: the instance is dropped instead of being returned to the pool.
          LogMgr.publishException("IDatabase.close() method called with pending transaction. This database will be dropped.", ILogMsg.LogType.Warning);
          try {
            // Dropping closes the underlying database, so on this path a connection with an open
            // transaction is not put back into the pool.
            forceClose();
          } catch (Exception e) {
            LogMgr.publishException(e);
          }
        }
        else {
          // Clear the caches before returning the instance to the pool.
          getLevel1Cache().clear();
          getRetainedObjects().clear();
          // release either pools the instance or force-closes it when the pool is full or the
          // storage has changed.
          fOwnerPool.release(this);
        }
        // restore the thread local database of the driver
        PooledDb vCurrentDb = fOwnerPool.fThreadLocalDb.get();
        if (vCurrentDb != null) {
          fOwnerPool.fThreadLocalDb.set(vCurrentDb);
        }
        break;
      case inThreadLocal:
        LogMgr.publishException("IDatabase.close() method called with db binded to threadLocal.", ILogMsg.LogType.Warning);
        break;
      case inPool:
        LogMgr.publishException("IDatabase.close() method called with db in pool.", ILogMsg.LogType.Warning);
        break;
      default:
        break;
      }
    }

    /**
     * Skips the status handling of close and closes the underlying database directly; it is used
     * wherever an instance must leave the pool for good.
     */
    public void forceClose() {
      super.close();
    }

    /**
     * The driver reuses its instances itself (acquireDatabase), which only changes their status.
     */
    public void reuse(Object pOwner, Object[] pAdditionalArgs) {
      // Any pending transaction is rolled back here, as it is in acquireDatabase.
      setStatus(DbStatus.inUse, true);
    }

    public boolean isUnderlyingOpen() {
      return !super.isClosed();
    }

    @Override
    protected void checkOpeness() {
      // Once the inherited check passes, an instance marked inPool is reported with a warning but
      // is still allowed.
      super.checkOpeness();
      if (fDbStatus == DbStatus.inPool)
        LogMgr.publishException("IDatabase in pool !", ILogMsg.LogType.Warning);
    }

    /* ********************************************************************************************** */
    /*** Implementation of ODatabaseListener ***/
    /* ********************************************************************************************** */

    public void onCreate(ODatabase pDatabase) {
      // Listeners are called while holding the lock on the driver's list, so registering a
      // listener waits for the notification to finish. A failing listener is logged and the others
      // still run.
      synchronized (fOwnerPool.fDbLifeCycleListeners) {
        for (IDbLifeCycleListener vListener : fOwnerPool.fDbLifeCycleListeners) {
          try {
            vListener.onCreate(pDatabase);
          } catch (Exception e) {
            LogMgr.publishException(e);
          }
        }
      }
    }

    /**
     * Open, close and transaction events need no handling here.
     */
    public void onOpen(ODatabase pDatabase) {
    }

    public void onClose(ODatabase pDatabase) {
    }

    public void onDelete(ODatabase pDatabase) {
      // Same locking and error handling as onCreate.
      synchronized (fOwnerPool.fDbLifeCycleListeners) {
        for (IDbLifeCycleListener vListener : fOwnerPool.fDbLifeCycleListeners) {
          try {
            vListener.onDelete(pDatabase);
          } catch (Exception e) {
            LogMgr.publishException(e);
          }
        }
      }
    }

    public void onBeforeTxBegin(ODatabase pDatabase) {
    }

    @Override
    public void onBeforeTxRollback(ODatabase pDatabase) {
    }

    @Override
    public void onAfterTxRollback(ODatabase pDatabase) {
    }

    @Override
    public void onBeforeTxCommit(ODatabase pDatabase) {
    }

    @Override
    public void onAfterTxCommit(ODatabase pDatabase) {
    }

    /**
     * Answers false to every repair request.
     */
    public boolean onCorruptionRepairDatabase(ODatabase pIDatabase, String pIReason, String pIWhatWillbeFixed) {
      return false;
    }
  }

  protected String fName;
  /**
   * Normalized to forward slashes in the constructor and reused by every PooledDb and by
   * loadStorage.
   */
  protected String fUrlDb;
  /**
   * Target version by version name. A name without entry has no target set: checkDbVersion treats it as 0.
   */
  protected Map<String, Integer> fTargetDbVersions = new HashMap<>();
  /**
   * The default is taken from DbDriverProvider when the driver is built; setCheckSumDb later
   * changes it for this driver only.
   */
  protected boolean fCheckSumDb = DbDriverProvider.sCheckSumDb;
  protected String fUser;
  protected String fPassWord;

  /**
   * Bounds idle pooled instances, not connections in use. acquireDatabase creates new instances
   * without limit, and release force-closes instances beyond this bound.
   */
  protected int  fPoolMaxSize;
  protected List<IDbLifeCycleListener>  fDbLifeCycleListeners = new ArrayList<>();
  protected List<IDbMigrationListener>  fDbMigrationListeners = new ArrayList<>();
  protected List<IStorageTxListener>    fStorageTxListeners   = new ArrayList<>();
  /**
   * Stays null until the first addMigration, so code that reads it checks for null.
   */
  protected List<DbMigrationDef>        fDbMigrations;
  protected Map<String, IStManager>     fManagers             = new HashMap<>();

  /**
   * Holds idle instances only and is used as a stack: the most recently released instance is
   * handed out first.
   */
  protected ArrayList<PooledDb>         fPool;
  /**
   * Null until the first acquireDatabase and again after close. A non-null value marks the driver
   * as started and blocks setTargetDbVersion.
   */
  protected IStorage                    fStorage;
  /**
   * Holds at most one connection per thread; openThreadLocalDatabase sets it and
   * closeThreadLocalDatabase clears it.
   */
  protected ThreadLocal<PooledDb>       fThreadLocalDb        = new ThreadLocal<>();

  public DbDriver(String pDriverName, String pUrl) {
    // Default bound of 12 idle connections.
    this(pDriverName, pUrl, 12);
  }

  public DbDriver(String pDriverName, String pUrl, int pPoolMaxSize) {
    fName = pDriverName;
    // For example, C:\data\db becomes C:/data/db.
    fUrlDb = pUrl.replace('\\', '/');
    // The bound is raised to at least 3: 1 becomes 3, and 20 stays 20.
    fPoolMaxSize = Math.max(pPoolMaxSize, 3);
    // Default credentials, used by createOrOpen and when a closed storage is reopened.
    fUser = "admin";
    fPassWord = "admin";

    fPool = new ArrayList<>(fPoolMaxSize);
    // Called from the constructor, so an override runs before the field initializers of a
    // subclass.
    initDefaultConfig();
  }

  /** Permet aux classes dérivée de configurer les options globale d'Orient.
   * Appelé dans le constructeur */
  protected void initDefaultConfig() {
    // A global Orient setting, so it affects every storage in the process, not only this driver's.
    OGlobalConfiguration.STORAGE_KEEP_OPEN.setValue(false);
  }

  @Override
  public String getName() {
    return fName;
  }

  @Override
  public String getUrlDb() {
    return fUrlDb;
  }

  /* ********************************************************************************************** */
  /*** Gestion des Connections ***/
  /* ********************************************************************************************** */

  /**
   * Acquire a connection (a PooledDb instance).
   */
  @Override
  public synchronized IDatabase acquireDatabase() {
    PooledDb vDb;
    if (fPool.size() > 0) {
      // Taking the last element reuses idle connections last in, first out.
      vDb = fPool.remove(fPool.size() - 1);
      // check that no transaction is in course.
      vDb.setStatus(PooledDb.DbStatus.inUse, true);
      // A storage that closed while the instance was idle is reopened with the driver's
      // credentials before use.
      if (vDb.getStorage().isClosed())
        vDb.getStorage().open(fUser, fPassWord, null);
    }
    else {
      // Au premier appel, chargement du storage et ouverture d'une première connexion, ce qui permet de lancer la migration et l'initialisation des propriétés du storage.
      if (fStorage == null) {
        // The storage is loaded once per start, and the cast requires the URL to resolve to a
        // storage that implements IStorage.
        fStorage = (IStorage) Orient.instance().loadStorage(fUrlDb);
        fStorage.setDriver(this);
        vDb = new PooledDb(this);
        vDb.createOrOpen();
        // Runs while this method's lock is held, which checkDbVersion asserts. Its migrations
        // acquire further connections through this same method re-entrantly, and those go back
        // into the pool before this first connection is returned.
        checkDbVersion();
        // Les managers sont notifiés après la création du storage et la migration.
        for (IStManager vMgr : fManagers.values()) {
          try {
            // A failing manager is logged and does not stop the others from being notified.
            vMgr.onAfterStartDriver();
          } catch (Exception e) {
            LogMgr.publishException(e);
          }
        }
      }
      else {
        // The pool is empty on a started driver, so a fresh instance is opened; the number of
        // connections in use has no limit.
        vDb = new PooledDb(this);
        vDb.createOrOpen();
      }
    }
    return vDb;
  }

  /**
   * Open a database bound to the current thread.<br>
   * A previous thread local database still open is force-closed.
   */
  @Override
  public IDatabase openThreadLocalDatabase() {
    // Not synchronized itself: the slot is per thread, and the shared pool is only touched inside
    // acquireDatabase. A leftover instance is force-closed, not returned to the pool.
    PooledDb vCurrentDb = fThreadLocalDb.get();
    if (vCurrentDb != null) {
      LogMgr.publishTrace("Previous threadLocal Orient database not closed.", ILogMsg.LogType.Warning);
      vCurrentDb.forceClose();
    }
    vCurrentDb = (PooledDb) acquireDatabase();
    // Marking it inThreadLocal makes a plain close on it only warn, so it stays bound until
    // closeThreadLocalDatabase.
    vCurrentDb.setStatus(PooledDb.DbStatus.inThreadLocal, true);
    fThreadLocalDb.set(vCurrentDb);
    return vCurrentDb;
  }

  @Override
  public IDatabase getThreadLocalDatabase() {
    return fThreadLocalDb.get();
  }

  @Override
  public void closeThreadLocalDatabase() {
    PooledDb vCurrentDb = fThreadLocalDb.get();
    if (vCurrentDb == null) {
      LogMgr.publishException("DbDriver.closeThreadLocalDatabase() without current thread local database available.", ILogMsg.LogType.Warning);
    }
    else {
      // The slot is cleared and the status set to inUse without the transaction check, so the
      // following close treats it as a normal connection: dropped if a transaction is pending,
      // pooled otherwise.
      fThreadLocalDb.remove();
      vCurrentDb.setStatus(PooledDb.DbStatus.inUse, false);
      vCurrentDb.close();
    }

  }

  /* ********************************************************************************************** */
  /*** Gestion des manager ***/
  /* ********************************************************************************************** */

  @Override
  public <RET extends IStManager> RET getManager(String pName) {
    // Unchecked cast to the caller's type: a wrong type fails with ClassCastException at the
    // caller's assignment, and an unknown name gives null.
    synchronized (fManagers) {
      return (RET) fManagers.get(pName);
    }
  }

  @Override
  public void addManager(IStManager pMgr) {
    synchronized (fManagers) {
      // Keyed by the manager's own name, so adding a second manager with the same name replaces
      // the first.
      fManagers.put(pMgr.getName(), pMgr);
    }
  }

  @Override
  public Set<String> listManagers() {
    // Returns the map's live key set, so the result reflects later additions.
    return fManagers.keySet();
  }

  /* ********************************************************************************************** */
  /*** Gestion des DbLifeCycleListener ***/
  /* ********************************************************************************************** */

  @Override
  public void registerDbLifeCycleListener(IDbLifeCycleListener pListener) {
    synchronized (fDbLifeCycleListeners) {
      fDbLifeCycleListeners.add(pListener);
    }
  }

  @Override
  public void unregisterDbLifeCycleListener(IDbLifeCycleListener pListener) {
    // Compares by identity and removes only the first match; a listener that was never registered
    // is ignored.
    synchronized (fDbLifeCycleListeners) {
      for (int i = 0; i < fDbLifeCycleListeners.size(); i++) {
        if (fDbLifeCycleListeners.get(i) == pListener) {
          fDbLifeCycleListeners.remove(i);
          break;
        }
      }
    }
  }

  /* ********************************************************************************************** */
  /*** Gestion des IStorageTxListener ***/
  /* ********************************************************************************************** */

  @Override
  public void registerStorageTxListener(IStorageTxListener pListener) {
    synchronized (fStorageTxListeners) {
      fStorageTxListeners.add(pListener);
    }
  }

  @Override
  public void unregisterStorageTxListener(IStorageTxListener pListener) {
    // Same single removal by identity as for lifecycle listeners.
    synchronized (fStorageTxListeners) {
      for (int i = 0; i < fStorageTxListeners.size(); i++) {
        if (fStorageTxListeners.get(i) == pListener) {
          fStorageTxListeners.remove(i);
          break;
        }
      }
    }
  }

  /* ********************************************************************************************** */
  /*** Gestion des Migration ***/
  /* ********************************************************************************************** */

  /**
   * Storage property holding the version of a version name. The core version keeps the "dbVersion" key.
   */
  protected static String getDbVersionPropKey(String pDbVersionName) {
    // For example, null or the core name gives dbVersion, and the name reports gives
    // dbVersion.reports.
    if (pDbVersionName == null || DBVERSION_CORE_NAME.equals(pDbVersionName))
      return "dbVersion";
    return "dbVersion." + pDbVersionName;
  }

  @Override
  public synchronized int getCurrentDbVersion(String pDbVersionName) {
    // getStorage may start the driver first, which runs the version check. A stored value that is
    // not a number throws NumberFormatException.
    String vCurrentVersion = getStorage().getProperty(getDbVersionPropKey(pDbVersionName));
    if (vCurrentVersion == null)
      return DBVERSION_UNKNOWN;
    return Integer.parseInt(vCurrentVersion);
  }

  @Override
  public synchronized int getTargetDbVersion(String pDbVersionName) {
    // A null name reads the core entry, matching setTargetDbVersion.
    Integer vTarget = fTargetDbVersions.get(pDbVersionName == null ? DBVERSION_CORE_NAME : pDbVersionName);
    return vTarget == null ? DBVERSION_UNKNOWN : vTarget;
  }

  @Override
  public synchronized <RET extends IDbDriver> RET setTargetDbVersion(String pDbVersionName, int pDbVersion) {
    // checkDbVersion reads the targets when the driver starts, so they can only be changed while
    // no storage is loaded, that is before the first acquire or after close.
    if (fStorage != null)
      throw new ScException("Db version can not be called if db is already launched.");
    if (pDbVersion < 0)
      throw new ScException("Db version must be positive");
    fTargetDbVersions.put(pDbVersionName == null ? DBVERSION_CORE_NAME : pDbVersionName, pDbVersion);
    return (RET) this;
  }

  @Override
  public synchronized void addMigration(DbMigrationDef pDbMigration) {
    if (fDbMigrations == null)
      fDbMigrations = new ArrayList<>();
    fDbMigrations.add(pDbMigration);
  }

  @Override
  public synchronized List<DbMigrationDef> getMigrations(String pDbVersionName) {
    // The result is read-only, and empty when no migration was added for this name.
    if (fDbMigrations == null)
      return Collections.emptyList();
    // A null name on either side counts as the core name, so a definition without a name belongs
    // to the core version. The order of addMigration calls is kept.
    String vName = pDbVersionName == null ? DBVERSION_CORE_NAME : pDbVersionName;
    List<DbMigrationDef> vResult = new ArrayList<>();
    for (DbMigrationDef vMigrDef : fDbMigrations) {
      if (vName.equals(vMigrDef.getDbVersionName() == null ? DBVERSION_CORE_NAME : vMigrDef.getDbVersionName()))
        vResult.add(vMigrDef);
    }
    return Collections.unmodifiableList(vResult);
  }

  @Override
  public boolean isCheckSumDb() {
    return fCheckSumDb;
  }

  @Override
  public void setCheckSumDb(boolean pCheckSumDb) {
    fCheckSumDb = pCheckSumDb;
  }

  @Override
  public void registerDbMigrationListener(IDbMigrationListener pListener) {
    synchronized (fDbMigrationListeners) {
      fDbMigrationListeners.add(pListener);
    }
  }

  @Override
  public void unregisterDbMigrationListener(IDbMigrationListener pListener) {
    // Same single removal by identity as for lifecycle listeners.
    synchronized (fDbMigrationListeners) {
      for (int i = 0; i < fDbMigrationListeners.size(); i++) {
        if (fDbMigrationListeners.get(i) == pListener) {
          fDbMigrationListeners.remove(i);
          break;
        }
      }
    }
  }

  /* ********************************************************************************************** */
  /*** Gestion global de le l'engine DB ***/
  /* ********************************************************************************************** */

  /**
   * Close the Database pool.<br>
   * After this call the Driver can be launched again via {@link IDbDriver#acquireDatabase()}.
   */
  @Override
  public synchronized void close() {
    // Managers are told first, while the pool and storage are still usable. Only idle instances
    // are closed here; an instance still held by a caller is force-closed on release unless its
    // storage is again the current fStorage.
    for (IStManager vMgr : fManagers.values()) {
      try {
        vMgr.onBeforeCloseDriver();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
    for (PooledDb vDb : fPool) {
      try {
        vDb.forceClose();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
    fPool.clear();
    if (fStorage != null) {
      fStorage.close();
      // Clearing the field lets the next acquireDatabase load the storage again and rerun the
      // version check.
      fStorage = null;
    }
  }

  /**
   * A complete close. After this call the driver must not be used.
   */
  @Override
  public synchronized void kill() {
    // After the fields are set to null, most methods fail with NullPointerException, e.g.
    // acquireDatabase on fPool.
    close();
    fName = null;
    fUrlDb = null;
    fUser = null;
    fPassWord = null;
    fDbLifeCycleListeners = null;
    fDbMigrationListeners = null;
    fStorageTxListeners = null;
    fDbMigrations = null;
    fManagers = null;
    fPool = null;
    fThreadLocalDb = null;
  }

  @Override
  public synchronized void delete() {
    // Acquiring first starts the driver if needed, so the storage exists and the version check has
    // run before deletion.
    PooledDb vDb = (PooledDb) acquireDatabase();

    try {
      // Idle connections are closed before the database is deleted. The acquired one is closed in
      // finally even if deletion fails, and close then releases the storage.
      for (int i = 0; i < fPool.size(); i++) {
        fPool.get(i).forceClose();
      }
      fPool.clear();

      if (vDb.exists()) {
        vDb.forceDelete();
      }
    } finally {
      vDb.forceClose();
    }
    close();
  }

  @Override
  public synchronized IStorage getStorage() {
    if (fStorage == null)
      acquireDatabase().close(); // Just to be sure, that the db and the storage be created (initialisation of the engine)
    return fStorage;
  }

  /* ********************************************************************************************** */
  /*** Implementation diverses à usage interne ***/
  /* ********************************************************************************************** */

  public <RET extends IDbDriver> RET setPoolMaxSize(int pPoolMaxSize) {
    // Takes effect on later release calls; instances already pooled beyond the new bound stay
    // until they are handed out.
    fPoolMaxSize = pPoolMaxSize;
    return (RET) this;
  }

  protected synchronized void release(PooledDb pDb) {
    // An instance is pooled only while there is room and it was opened on the current storage. For
    // example, with a bound of 3 and 3 idle instances, the next one released is closed instead.
    if (fPool.size() < fPoolMaxSize && pDb.getStorage() == fStorage) {
      pDb.setStatus(PooledDb.DbStatus.inPool, false);
      fPool.add(pDb);
    }
    else {
      pDb.forceClose();
    }
    // Points Orient's per-thread current database back at this driver's thread-bound connection,
    // which may be null, rather than at the instance just released.
    ODatabaseRecordThreadLocal.INSTANCE.set(fThreadLocalDb.get());
  }

  /**
   * Checks the core version first, then every other version name that has a target or migrations.
   */
  protected void checkDbVersion() {
    // Must run under the driver lock, as it does from acquireDatabase. The set keeps insertion
    // order and drops duplicates, so a name given both as a target and in a migration is checked
    // once.
    assert Thread.holdsLock(this);
    Set<String> vNames = new java.util.LinkedHashSet<>();
    vNames.add(DBVERSION_CORE_NAME);
    vNames.addAll(fTargetDbVersions.keySet());
    if (fDbMigrations != null)
      for (DbMigrationDef vMigrDef : fDbMigrations)
        if (vMigrDef.getDbVersionName() != null) vNames.add(vMigrDef.getDbVersionName());
    for (String vName : vNames)
      checkDbVersion(vName);
  }

  protected void checkDbVersion(String pDbVersionName) {
    assert Thread.holdsLock(this);
    String vPropKey = getDbVersionPropKey(pDbVersionName);
    String vCurrentVersion = getStorage().getProperty(vPropKey);

    int vTargetDbVersion = getTargetDbVersion(pDbVersionName);
    // A negative target is replaced by DBVERSION_DEFAULT.
    if (vTargetDbVersion < 0)
      vTargetDbVersion = DBVERSION_DEFAULT;

    // Without a stored version the database is treated as new and is stamped with the target
    // without running any migration.
    if (vCurrentVersion != null) {
      int vDbVersion = Integer.parseInt(vCurrentVersion);
      if (vTargetDbVersion == vDbVersion)
        return;
      // Each pass scans the migrations in addMigration order and applies every one whose trigger
      // equals the current version, updating that version as it goes. For example, with stored 1
      // and target 3, if 1->2 is listed before 2->3 both run in one pass; listed the other way,
      // one pass runs 1->2 and the next runs 2->3. A pass that applies nothing ends the loop.
      while (vDbVersion != vTargetDbVersion) {
        boolean vMigrDone = false;
        if (fDbMigrations != null) {
          for (DbMigrationDef vMigrDef : getMigrations(pDbVersionName)) {
            if (vMigrDef.getDbVersionTrigger() == vDbVersion) {
              // Each step gets its own pooled connection, closed in finally so it returns to the
              // pool, or is dropped if it was left in a transaction.
              IDatabase vDb = acquireDatabase();
              IDbMigrationTask vTask = null;
              try {
                // Lancement du script
                vTask = (IDbMigrationTask) vMigrDef.getTask().newInstance();
                LogMgr.publishTrace("Start database migration from %s to %s. (%s)", vDbVersion, vMigrDef.getDbVersionTarget(), vTask.getClass());
                synchronized (fDbMigrationListeners) {
                  for (IDbMigrationListener vListener : fDbMigrationListeners) {
                    try {
                      vListener.onMigrationStart(vDb, vMigrDef, vTask);
                    } catch (Exception e) {
                      LogMgr.publishException(e);
                    }
                  }
                }
                vTask.executeDbMigration(vDb, vMigrDef);
                // Gestion du success
                synchronized (fDbMigrationListeners) {
                  for (IDbMigrationListener vListener : fDbMigrationListeners) {
                    try {
                      vListener.onMigrationEnd(vDb, vMigrDef, vTask);
                    } catch (Exception e) {
                      LogMgr.publishException(e);
                    }
                  }
                }
              } catch (Exception e) {
                synchronized (fDbMigrationListeners) {
                  for (IDbMigrationListener vListener : fDbMigrationListeners) {
                    try {
                      vListener.onMigrationFailed(vDb, vMigrDef, vTask, e);
                    } catch (Exception ee) {
                      LogMgr.publishException(ee);
                    }
                  }
                }
                // A failure ends the check. The stored version keeps the last completed step, and
                // the exception reaches the caller of acquireDatabase through
                // TunneledException.wrap.
                throw TunneledException.wrap(e);
              } finally {
                vDb.close(); // Release the connection used by the migration
              }
              vMigrDone = true;
              LogMgr.publishTrace("End migration from DbVersion %s to %s", vDbVersion, vMigrDef.getDbVersionTarget());
              vDbVersion = vMigrDef.getDbVersionTarget();
              // Written after every step, so a later failure leaves the earlier steps recorded and
              // the next start resumes from there.
              fStorage.setProperty(vPropKey, Integer.toString(vDbVersion));
            }
          }
        }
        if (!vMigrDone)
          break;
      }
      // Reached when no migration starts from the current version, including when a step moves
      // past the target; the message gives the version name and both versions.
      if (vTargetDbVersion != vDbVersion) {
        throw new ScException("The database located at '" + fUrlDb + "' is in version " + vDbVersion + " ('" + pDbVersionName + "') and can not be migrated to this application version "
            + vTargetDbVersion + ".");
      }
    }
    else {
      // For example, a new database with target 5 gets its property set to 5.
      fStorage.setProperty(vPropKey, Integer.toString(vTargetDbVersion));
    }
  }

}
