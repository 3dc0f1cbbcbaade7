/*
 * Maps each key to a list of record ids. Changes made inside a transaction are kept as pending
 * additions and removals per key. get merges these with the committed list, and onTxCommit applies
 * removals first, then additions, to the stored tree in one save. Outside a transaction, add and
 * remove edit the stored lists and save at once. As in the mono index, a commit flag raised before
 * the writes and cleared after commit makes a later rollback log a fatal error.
 */
package eu.velvevo.orient.manager.index.impl;

import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.collections.CollectionUtil;
import eu.velvevo.commons.util.collections.ConcatenedCollection;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.index.IIndexMultiDbMgr;
import eu.velvevo.orient.recordstruct.lib.bigable.ValueBigableListRID;
import eu.velvevo.orient.recordstruct.lib.tree.ValueTree;
import eu.velvevo.orient.recordstruct.types.TypesBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Map une liste de RIDs à une clé.
 *
 * @param <K> Valeur de la clé de l'index.
 */
public class IndexMultiRidDbMgr<K> extends IndexDbMgrAbstract<K> implements IIndexMultiDbMgr<K, ORID> {
  
  /**
   * Values added per key in the current transaction, in call order, duplicates kept.
   */
  protected Map<K, List<ORID>> fTransactionEntriesAdded;
  /**
   * Values removed per key in the current transaction that were not pending additions.
   */
  protected Map<K, List<ORID>> fTransactionEntriesRemoved;
  // Protège la cohérence de l'index entre l'écriture de la transaction et un rollback. Si vrai l'index est peut-être
  // incohérant.
  protected boolean fIndexCommited = false;
  
  public IndexMultiRidDbMgr(IndexMultiRidStMgr<K> pStManager, IDatabase pDatabase) {
    super(pStManager, pDatabase);
  }
  
  @Override
  public IndexMultiRidStMgr<K> getStorageManager() {
    return (IndexMultiRidStMgr<K>) fStManager;
  }
  
  @Override
  public Iterator<ORID> get(K pKey) {
    ValueBigableListRID vListRid = getStorageManager().getCommitedTree().get(pKey);
    Collection<ORID> vResult = (vListRid != null) ? vListRid.getPojo() : null;
    if (fDatabase.isInTransaction()) {
      if (vResult != null && fTransactionEntriesRemoved != null) {
        Collection<ORID> vRemoved = fTransactionEntriesRemoved.get(pKey);
        if(vRemoved != null){
          // The committed list is copied before removals are subtracted, so the stored list is
          // never changed by a read; each pending removal drops only one occurrence.
          vResult = new ArrayList<ORID>(vResult);
          Iterator<ORID> vIt = vRemoved.iterator();
          while(vIt.hasNext())vResult.remove(vIt.next());
        }
      }
      if (fTransactionEntriesAdded != null) {
        Collection<ORID> vAdded = fTransactionEntriesAdded.get(pKey);
        if(vAdded != null){
          // With no committed list the pending list is returned directly. Removals are only
          // subtracted when a committed list exists. For committed #1:1 and #1:2, removed #1:2 and
          // added #1:3, iteration gives #1:1 then #1:3.
          if(vResult == null)vResult = vAdded;
          else {
            List<Collection<ORID>> vConcat = new ArrayList<Collection<ORID>>(2);
            vConcat.add(vResult);
            vConcat.add(vAdded);
            vResult = new ConcatenedCollection<ORID>(vConcat);
          }
        }
      }
    }
    return vResult == null ? CollectionUtil.EMPTY_ITERATOR : vResult.iterator();
  }

  @Override
  public void add(K pKey, ORID pValue) {
    if (fDatabase.isInTransaction()) {
      if (fTransactionEntriesAdded == null) fTransactionEntriesAdded = new HashMap<K, List<ORID>>();
      List<ORID> vList = fTransactionEntriesAdded.get(pKey);
      if(vList == null){
        vList = new ArrayList<ORID>(3);
        fTransactionEntriesAdded.put(pKey, vList);
      }
      vList.add(pValue);
    } else {
      ValueTree<K, ValueBigableListRID> vValueTree = getStorageManager().getValueTree();
      Map<K, ValueBigableListRID> vTree = vValueTree.getPojo();
      ValueBigableListRID vList = vTree.get(pKey);
      if (vList == null) {
        // A key gets its list on first addition; the tree is saved after every call.
        vList = createBigableList(vValueTree);
        vTree.put(pKey, vList);
      }
      vList.getPojo().add(pValue);
      vValueTree.getMainRecord().save();
    }
  }

  /**
   * Builds the list value for a new key from the shared BIGABLE_LIST_RID type, passing the tree it
   * will belong to; both add and onTxCommit go through it.
   */
  protected ValueBigableListRID createBigableList(ValueTree<K, ValueBigableListRID> vValueTree) {
    return TypesBase.BIGABLE_LIST_RID.toValue(null, vValueTree);
  }
  
  @Override
  public void remove(K pKey, ORID pValue) {
    if (fDatabase.isInTransaction()) {
      List<ORID> vAdded = (fTransactionEntriesAdded != null) ? fTransactionEntriesAdded.get(pKey) : null;
      // Removing a value added in the same transaction cancels that addition instead of recording
      // a removal, and an emptied pending list drops its key.
      if (vAdded != null && vAdded.remove(pValue)) {
        if (vAdded.isEmpty()) fTransactionEntriesAdded.remove(pKey);
        return;
      }
      if (fTransactionEntriesRemoved == null) fTransactionEntriesRemoved = new HashMap<K, List<ORID>>();
      List<ORID> vList = fTransactionEntriesRemoved.get(pKey);
      if(vList == null){
        vList = new ArrayList<ORID>(3);
        fTransactionEntriesRemoved.put(pKey, vList);
      }
      vList.add(pValue);
    } else {
      ValueTree<K, ValueBigableListRID> vValueTree = getStorageManager().getValueTree();
      Map<K, ValueBigableListRID> vTree = vValueTree.getPojo();
      ValueBigableListRID vList = vTree.get(pKey);
      if (vList != null) {
        vList.getPojo().remove(pValue);
        // A key whose list becomes empty is removed from the tree; nothing is saved when the key
        // was absent.
        if (vList.getPojo().isEmpty()) vTree.remove(pKey);
        vValueTree.getMainRecord().save();
      }
    }
  }
  
  @Override
  public void onTxCommit() {
    if ((fTransactionEntriesAdded == null || fTransactionEntriesAdded.size() == 0) 
     && (fTransactionEntriesRemoved == null || fTransactionEntriesRemoved.size() == 0)) return;
    ValueTree<K, ValueBigableListRID> vValueTree = getStorageManager().getValueTree();
    Map<K, ValueBigableListRID> vTree = vValueTree.getPojo();
    // Raised before any write, so a failure below leaves the flag for onAfterTxRollback to report.
    fIndexCommited = true;
    // Removals go first, so a value removed then added again in one transaction ends up present
    // after commit.
    if (fTransactionEntriesRemoved != null && fTransactionEntriesRemoved.size() > 0){
      for (Map.Entry<K, List<ORID>> vEntry : fTransactionEntriesRemoved.entrySet()) {
        ValueBigableListRID vList = vTree.get(vEntry.getKey());
        if(vList != null){
          for(ORID vIdToRemove : vEntry.getValue())vList.getPojo().remove(vIdToRemove);
          if (vList.getPojo().isEmpty()) vTree.remove(vEntry.getKey());
        }
      }
      fTransactionEntriesRemoved.clear();
    }
    if (fTransactionEntriesAdded != null && fTransactionEntriesAdded.size() > 0){
      for (Map.Entry<K, List<ORID>> vEntry : fTransactionEntriesAdded.entrySet()) {
        ValueBigableListRID vList = vTree.get(vEntry.getKey());
        if(vList == null){
          vList = createBigableList(vValueTree);
          vTree.put(vEntry.getKey(), vList);
        }
        vList.getPojo().addAll(vEntry.getValue());
      }
      fTransactionEntriesAdded.clear();
    }
    // One save covers all removals and additions of the transaction.
    vValueTree.getMainRecord().save();
  }
  
  @Override
  public void onAfterTxRollback(ODatabase pDatabase) {
    // Drops all pending additions and removals of the transaction.
    fTransactionEntriesAdded = null;
    fTransactionEntriesRemoved = null;
    if (fIndexCommited) {
      LogMgr.publishException("Database exception occured after index commit. Database MUST be rebuilded.", ILogMsg.LogType.FatalError);
      fIndexCommited = false;
    }
  }
  
  @Override
  public void onAfterTxCommit(ODatabase pDatabase) {
    fIndexCommited = false;
  }
}
