package eu.velvevo.orient.manager.singleton;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.RecordStructImpl;

/**
 * Acts as its own database manager: the same instance serves every database, so its state is
 * shared and guarded by its monitor.
 */
public class SingletonMgr implements ISingletonMgr, IStManager{
  
  /** Référence sur le DbDriver */
  protected IDbDriver  fDbDriver;
  
  /** Référence sur le nom du manager */
  protected String fName;
  
  /** La clé de la propriété du storage dans laquelle l'id du singleton est stocké */
  protected String fPropKeySingleton;
  
  protected ORID   fRecordId;
  
  public SingletonMgr(String pSingletonName, IDbDriver pDbDriver) {
    super();
    fDbDriver = pDbDriver;
    fName = pSingletonName;
    // By default, the storage property key is the manager name.
    fPropKeySingleton = pSingletonName;
  }

  /** {@inheritDoc} */
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return null;
  }
 
  /** {@inheritDoc} */
  @Override
  public String getName() {
    return fName;
  }

  /** {@inheritDoc} */
  @Override
  public IStManager getStorageManager() {
    return this;
  }

  /**
   * @return Renvoie la clé de la propriété du storage pour laquelle l'id du singleton est stocké.
   */
  public String getPropKeySingletonStorage() {
    return fPropKeySingleton;
  }

  /**
   * @param pPropKey
   *          La clé de propriété pour laquelle l'id du singleton sera stocké.
   */
  public synchronized void setPropKeySingletonStorage(String pPropKey) {
    // Once the RID is resolved, the key is locked, since a new key would refer to a different
    // stored id.
    if (fRecordId != null) throw LogMgr.newException("Singleton %s already inited. Update key property is not allowed.", getName());
    fPropKeySingleton = pPropKey;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public IDbManager createDbManager(IDatabase pDb) {
    return this;
  }
    
  @Override
  public void onAfterStartDriver() {
  }
  
  @Override
  public void onBeforeCloseDriver() {
    // The cached RID is forgotten on driver close, so the next access reads the storage property
    // again.
    fRecordId = null;
  }  
  
  /**
   * @see eu.velvevo.orient.manager.singleton.ISingletonMgr#getSingletonRid()
   */
  @Override
  synchronized public ORID getSingletonRid() {
    if(fRecordId == null){
      initManager();
    }
    return fRecordId;
  }
  
  /**
   * Initialise le singleton. S'il n'existe pas dans la base alors le créer.
   */
  protected void initManager() {
    // The caller must hold the monitor, as getSingletonRid() does, so two threads cannot both
    // create the singleton.
    assert Thread.holdsLock(this); 
    IDatabase vDb = fDbDriver.acquireDatabase();
    try {
      String vSingletonRid = fDbDriver.getStorage().getProperty(fPropKeySingleton);
      // First use: the record is created and saved, then its RID is stored as a string in the
      // property; later starts parse it back.
      if(vSingletonRid == null){
        IRecordStruct<IValue<?>> vRecord = createSingleton(vDb);
        vDb.save(vRecord); // garantit persistence du record courant.
        fRecordId = vRecord.getIdentity();
        fDbDriver.getStorage().setProperty(fPropKeySingleton, fRecordId.toString());
      }else{
        fRecordId = new ORecordId(vSingletonRid);
        loadSingleton(vDb, fRecordId);
      }
    } catch (RuntimeException e) {
      fRecordId = null; // En cas d'erreur, il faut pouvoir recommencer le initManager.
      throw e;
    } finally{
      vDb.close();
    }
  }

  /**
   * Subclass hooks: by default an empty record is created and loading does nothing.
   */
  protected IRecordStruct<IValue<?>> createSingleton(IDatabase pDb) {
    return new RecordStructImpl<IValue<?>>();
  }

  protected void loadSingleton(IDatabase pDb, ORID pRecordId) {
  }
  
}
