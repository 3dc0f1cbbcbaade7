package eu.velvevo.orient.manager.index.impl;

import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.tx.OTransaction;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.IStorageTxListener;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;
import eu.velvevo.orient.recordstruct.lib.tree.ValueTree;
import eu.velvevo.orient.tools.rebuild.IRebuildManagerAdapter;
import eu.velvevo.orient.tools.rebuild.Rebuild;
import eu.velvevo.orient.tree.impl.RSTree;
import eu.velvevo.orient.tree.impl.RSTreeRWLock;

/**
 * Classe de base pour la plupart des managers d'index stockés dans un arbre.<br>
 * <li>Fourni un getter et un setter pour la structure de type arbre {@link StructTree} à utiliser pour gérer les entrées de
 * l'arbre.
 * <li>Fourni un getter et un setter pour le nom du {@link #getTreeClusterName() cluster} ou vont être stocké ses noeuds d'arbres.<br>
 * Par défaut tous les index partagent le cluster "index".
 * <li>Fourni un getter et un setter pour la clé ou va être stocké en base le rid du root de l'arbre.<br>
 * Par défaut cette clé est le nom de l'index.
 * <li>L'arbre est crée lors du {@link #onAfterStartDriver() démarrage} du driver de base et libéré lors de sa
 * fermeture.
 */
@SuppressWarnings("unchecked")
public abstract class IndexStMgrAbstract<K, V> implements IStManager, IStorageTxListener, IRebuildManagerAdapter {

  /**
   * driver de base de Données.
   */
  protected IDbDriver fDbDriver;

  /**
   * Nom de l'index
   */
  protected String fName;

  /**
   * La clé de l'index.
   */
  protected String fIndexRidKey;

  /**
   * The cluster name used for the tree entries.<br>
   * Default is {@code index}.
   */
  protected String fTreeClusterName = "index";

  /**
   * Structure utilisée pour la gestion de l'arbre de l'index.
   */
  protected StructTree fStructTree;

  /**
   * Le {@link ValueTree value} utilisé pour le stockage de l'arbre.
   */
  protected ValueTree<K, V> fValueTree;

  /**
   * Par défaut, l'index sera stocké avec les autres index de la base (cluster = index) et sa clé sera le nom de l'index.
   *
   * @param pIndexName
   * @param pDbDriver
   */
  public IndexStMgrAbstract(String pIndexName, IDbDriver pDbDriver) {
    this(pIndexName, pDbDriver, pIndexName);
  }

  /**
   *
   * @param pIndexName
   * @param pDbDriver
   * @param pIndexRidKey Key used to store the entry point of the index in database.
   */
  public IndexStMgrAbstract(String pIndexName, IDbDriver pDbDriver, String pIndexRidKey) {
    fDbDriver = pDbDriver;
    fName = pIndexName;
    fIndexRidKey = pIndexRidKey;
    // Registered here so onEndStorageCommit fires for every storage commit and reaches the
    // per-database manager.
    fDbDriver.registerStorageTxListener(this);
  }

  @Override
  public String getName() {
    return fName;
  }

  /**
   * @return the key used to store the index
   */
  public String getIndexRidKey() {
    return fIndexRidKey;
  }

  /**
   * @return the struct used for the tree
   */
  public StructTree getStructTree() {
    return fStructTree;
  }

  /**
   * @return the cluster name used for the tree entries.
   */
  public String getTreeClusterName() {
    return fTreeClusterName;
  }

  /**
   * The cluster name used for the tree entries. Default is {@code index}.
   *
   * @param pClusterName The name of the cluster you want to use to store map entries. By default it's "index" the default cluster to
   *          store index entries.<br/>
   *          If you choose to set a different cluster name, maybe you'll want to also change the key used to store this index.
   *          Otherwise the cluster will be used by several indexes and nodes will be mixed.
   */
  public <RET extends IndexStMgrAbstract<K, V>> RET setTreeClusterName(String pClusterName) {
    fTreeClusterName = pClusterName;
    // The unchecked cast lets subclasses chain setters under their own type. A wrong RET at the
    // call site fails there with a ClassCastException.
    return (RET) this;
  }

  /**
   * @see #getIndexRidKey()
   */
  public <RET extends IndexStMgrAbstract<K, V>> RET setIndexRidKey(String pIndexRidKey) {
    fIndexRidKey = pIndexRidKey;
    return (RET) this;
  }

  /**
   * @see #getStructTree()
   */
  public <RET extends IndexStMgrAbstract<K, V>> RET setStructTree(StructTree pStructTree) {
    fStructTree = pStructTree;
    return (RET) this;
  }

  @Override
  public synchronized void onAfterStartDriver() {
    // Création ou chargement de l'arbre
    this.initTree();
  }

  @Override
  public synchronized void onBeforeCloseDriver() {
    // Juste on retire l'arbre du memory watch dog
    if (fValueTree != null) {
      try {
        // The finally clears fValueTree even if removing the listener throws, so the next initTree
        // reloads the tree.
        Orient.instance().getMemoryWatchDog().removeListener((RSTreeRWLock) fValueTree.getPojo());
      } finally {
        fValueTree = null;
      }
    }
  }

  /**
   * pRecreate true drops the entry point and builds a new tree record. False empties the existing
   * tree in place and keeps its rid.
   */
  public synchronized void clearIndex(boolean pRecreate) {
    if (pRecreate) {
      this.resetTree();
    } else {
      this.initTree();
      final RSTree<K, V> vTree = getTree();
      if (!vTree.isEmpty()) {
        vTree.clear();
        // Le tiny-tree est automatiquement modifié, il faut le resaver
        fValueTree.getMainRecord().save();
      }
    }
  }

  /**
   * Forgets the current tree and creates a new one.
   */
  public synchronized void resetTree() {
    // On retire l'arbre du memory watch dog
    if (fValueTree != null) {
      Orient.instance().getMemoryWatchDog().removeListener((RSTreeRWLock) fValueTree.getPojo());
    }
    // On oublie l'arbre
    fValueTree = null;
    // On oublie le point d'entrée pour que initTree en crée un nouveau
    fDbDriver.getStorage().setProperty(fIndexRidKey, null);
    // On recrée l'arbre
    this.initTree();
  }

  /**
   * @return the committed tree.
   */
  public synchronized RSTree<K, V> getCommitedTree() {
    initTree();
    return (RSTree<K, V>) fValueTree.getPojo();
  }

  protected synchronized ValueTree<K, V> getValueTree() {
    initTree();
    return fValueTree;
  }

  @Override
  public void onStartStorageCommit(OTransaction pTx) {
  }

  @Override
  public void onEndStorageCommit(OTransaction pTx) {
    IDatabase vDb = (IDatabase) pTx.getDatabase();
    // Null when this database never created the manager, so there are no pending entries to apply.
    IndexDbMgrAbstract<K> vDbMgr = (IndexDbMgrAbstract<K>) vDb.getManagerIfExist(getName());
    if (vDbMgr != null) {
      vDbMgr.onTxCommit();
    }
  }

  protected RSTree<K, V> getTree() {
    // Callers must hold this monitor, because initTree assigns fValueTree without locking.
    assert Thread.holdsLock(this);
    initTree();
    return (RSTree<K, V>) fValueTree.getPojo();
  }

  /**
   * Charge ou créer l'arbre.<br>
   * Initialise l'arbre {@link #fValueTree} si nécessaire.<br>
   * Utiliser sa clé {@link #fIndexRidKey} pour le trouver.
   */
  @SuppressWarnings("resource")
  protected void initTree() {
    // fValueTree is read and written without a lock of its own, so the caller's monitor is what
    // serialises creation.
    assert Thread.holdsLock(this);
    if (fValueTree != null) {
      return;
    }
    try {
      IDatabase vDb = fDbDriver.acquireDatabase();
      try {
        String vRid = fDbDriver.getStorage().getProperty(fIndexRidKey);
        if (vRid == null) {
          // On crée un record pour y stocker la structure de l'arbre.
          IRecordStruct<ValueTree<K, V>> vRec = vDb.newRecord(fTreeClusterName);
          fValueTree = new ValueTree<>(fStructTree, vRec);
          vRec.setValue(fValueTree);
          vRec.unpin();
          vRec.save();
          // The rid is stored only after save, so the key is written only once the record has been
          // saved.
          fDbDriver.getStorage().setProperty(fIndexRidKey, vRec.getIdentity().toString());
        } else {
          // Sinon, on charge l'arbre.
          fValueTree = (ValueTree<K, V>) vDb.loadValue(new ORecordId(vRid));
          fValueTree.getMainRecord().unpin();
        }
        // On enregistre l'arbre auprès du memory watchdog
        Orient.instance().getMemoryWatchDog().addListener((RSTreeRWLock) fValueTree.getPojo());
        // Sauver le mainrecord de l'arbre si nécessaire.
        if (fValueTree.isDirty()) {
          vDb.save(fValueTree.getMainRecord());
        }
      } finally {
        vDb.close();
      }
    } catch (Throwable e) {
      // Any failure leaves fValueTree null, so the next call retries from scratch. The error is
      // logged and rethrown wrapped.
      fValueTree = null;
      LogMgr.addMessage(e, "Init or loading tree in index manager '" + getName() + "' failed.");
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void rebuildManager(Rebuild pRebuildProcess, IDbManager pManager) {
    if (pRebuildProcess.getCurrentStage() == Rebuild.RebuildStage.prepareManagers) {
      // In the shared "index" cluster a new tree is always built. In a dedicated cluster the tree
      // is emptied, and only if that throws is a new one created.
      if (getTreeClusterName().equals("index")) {
        // On crée un NOUVEL arbre.
        this.resetTree();
      } else {
        try {
          this.clearIndex(false);
        } catch (RuntimeException e) {
          LogMgr.publishException(e, "Index " + fName + " corrupted. A new index will be created : " + getName());
          this.clearIndex(true);
        }
      }
    }
  }
}
