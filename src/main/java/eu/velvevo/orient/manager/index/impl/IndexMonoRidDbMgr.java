/*
 * Maps each key to a single record id, keeping changes made inside a transaction in a pending map
 * that reads consult first and onTxCommit writes into the stored tree in one save. Outside a
 * transaction, put and remove edit the stored tree and save at once. The commit flag is set before
 * pending writes begin and cleared by onAfterTxCommit, so a rollback arriving while it is true is
 * logged as a fatal error. As a check adapter it reports committed entries whose record cannot be
 * loaded.
 */
package eu.velvevo.orient.manager.index.impl;

import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.index.IIndexMonoDbMgr;
import eu.velvevo.orient.recordstruct.lib.tree.ValueTree;
import eu.velvevo.orient.tools.check.CheckDb;
import eu.velvevo.orient.tools.check.ICheckManagerAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

/**
 * Map un rid à une clé (unicité de la clé).
 *
 * @param <K> Valeur de la clé de l'index.
 */
public class IndexMonoRidDbMgr<K> extends IndexDbMgrAbstract<K> implements IIndexMonoDbMgr<K, ORID>, ICheckManagerAdapter {
  
  /**
   * Marker stored in the pending map for a key removed in the current transaction; it is compared
   * by identity, not by value.
   */
  protected static final ORID REMOVED = new ORecordId();
  
  /**
   * Pending changes of the current transaction, created on the first write and set to null on
   * rollback.
   */
  protected Map<K, ORID> fTransactionEntries;
  // Protège la cohérence de l'index entre l'écriture de la transaction et un rollback. Si vrai l'index est peut-être
  // incohérant.
  protected boolean fIndexCommited = false;
  
  public IndexMonoRidDbMgr(IndexMonoRidStMgr<K> pStManager, IDatabase pDatabase) {
    super(pStManager, pDatabase);
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public <I> I getAdapted(Class<I> pInterface) {
    if (pInterface == ICheckManagerAdapter.class) return (I) this;
    return super.getAdapted(pInterface);
  }
  
  @Override
  public IndexMonoRidStMgr<K> getStorageManager() {
    return (IndexMonoRidStMgr<K>) fStManager;
  }
  
  @Override
  public ORID get(K pKey) {
    if (fDatabase.isInTransaction() && fTransactionEntries != null) {
      ORID vResult = fTransactionEntries.get(pKey);
      // A REMOVED marker hides the committed value and yields null; a key absent from the pending
      // map falls through to the committed tree.
      if (vResult != null) return vResult != REMOVED ? vResult : null;
    }
    return getStorageManager().getCommitedTree().get(pKey);
  }
  
  @Override
  public void put(K pKey, ORID pValue) {
    if (fDatabase.isInTransaction()) {
      if (fTransactionEntries == null) fTransactionEntries = new HashMap<K, ORID>();
      fTransactionEntries.put(pKey, pValue);
    } else {
      ValueTree<K, ORID> vValueTree = getStorageManager().getValueTree();
      vValueTree.getPojo().put(pKey, pValue);
      vValueTree.getMainRecord().save();
    }
  }
  
  @Override
  public void remove(K pKey) {
    if (fDatabase.isInTransaction()) {
      if (fTransactionEntries == null) fTransactionEntries = new HashMap<K, ORID>();
      // The removal is recorded rather than applied, so get returns null for this key until commit
      // or rollback.
      fTransactionEntries.put(pKey, REMOVED);
    } else {
      ValueTree<K, ORID> vValueTree = getStorageManager().getValueTree();
      vValueTree.getPojo().remove(pKey);
      vValueTree.getMainRecord().save();
    }
  }
  
  @Override
  public SortedMap<K, ORID> getCommitedMap() {
    return getStorageManager().getCommitedTree();
  }
  
  @Override
  public void onTxCommit() {
    // With no pending change nothing is written and the commit flag stays false.
    if (fTransactionEntries == null || fTransactionEntries.size() == 0) return;
    ValueTree<K, ORID> vValueTree = getStorageManager().getValueTree();
    Map<K, ORID> vTree = vValueTree.getPojo();
    // Raised before the tree is modified, so a failure during the writes below still leaves the
    // flag true for the rollback handler.
    fIndexCommited = true;
    for (Map.Entry<K, ORID> vEntry : fTransactionEntries.entrySet()) {
      ORID vRid = vEntry.getValue();
      // A null value and the REMOVED marker both delete the key from the stored tree.
      if (vRid != null && vRid != REMOVED) {
        vTree.put(vEntry.getKey(), vRid);
      } else {
        vTree.remove(vEntry.getKey());
      }
    }
    vValueTree.getMainRecord().save();
    fTransactionEntries.clear();
  }
  
  @Override
  public void onAfterTxRollback(ODatabase pDatabase) {
    // Discards every pending change; the next transactional write starts a fresh map.
    fTransactionEntries = null;
    if (fIndexCommited) {
      LogMgr.publishException("Database exception occured after index commit. Database MUST be rebuilded.", ILogMsg.LogType.FatalError);
      fIndexCommited = false;
    }
  }
  
  @Override
  public void onAfterTxCommit(ODatabase pDatabase) {
    fIndexCommited = false;
  }

  @Override
  public void checkManager(CheckDb pCheckProcess, IDbManager pManager) {
    // Only runs at the post-check stage; other stages return without checking.
    if (pCheckProcess.getCurrentStage() != CheckDb.ECheckStage.postCheckManagers) return;
    boolean vFirstErrorReported = false;
    for (Map.Entry<K, ORID> vEntry : getStorageManager().getCommitedTree().entrySet()) {
      // Invalid ids are skipped; a valid id whose record loads as null is reported. With two
      // missing records, the report gets one header line, then one line of space, key, colon and
      // id for each.
      if (vEntry.getValue().isValid()) {
        if (fDatabase.load(vEntry.getValue()) == null) {
          StringBuilder vSb = pCheckProcess.getReport();
          if (!vFirstErrorReported) {
            vSb.append("Index " + getName() + ": pointed record(s) not found :\n");
            vFirstErrorReported = true;
          }
          vSb.append(' ');
          vSb.append(vEntry.getKey());
          vSb.append(':');
          vSb.append(vEntry.getValue());
          vSb.append('\n');
        }
      }
    }
  }
}
