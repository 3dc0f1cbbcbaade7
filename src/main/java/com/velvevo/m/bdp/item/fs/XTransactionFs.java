package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.transaction.IHTransaction;

import eu.velvevo.wsp.item.IItem;

import java.util.ArrayList;
import java.util.List;

/**
 * gestion de la transaction pour le système de fichiers.<br/>
 * La transaction doit être faite au niveau du workspace
 *
 */
public class XTransactionFs implements IHTransaction {

  /**
   * liste d'item à updater
   *
   */
  protected List fItemsToCommit = null;

  /**
   * le workspace fs,
   *
   */
  protected HWorkspaceFs fWsp;

  /**
   * constructeur de la transaction fs
   *
   * @param pWsp le workspace
   */
  public XTransactionFs(HWorkspaceFs pWsp) {
    fWsp = pWsp;
  }

  /**
   * Ajout d'un item dans la liste à commiter
   *
   */
  public void addItemToCommit(XItemCache pItemCache, IItem pItemSource) {
    // Created lazily, so a transaction with nothing added commits and rolls back as a no-op.
    if (fItemsToCommit == null)
      fItemsToCommit = new ArrayList();
    // Stored as flat pairs: the cache at the even index and its item at the next index. The loops
    // below rely on that order.
    fItemsToCommit.add(pItemCache);
    fItemsToCommit.add(pItemSource);
  }


  /**
   * commit de la transaction
   *
   * @see com.velvevo.m.bdp.transaction.IHTransaction#hCommit()
   */
  public void hCommit() throws Exception {
    if (fItemsToCommit != null) {
      // The workspace is locked and flagged as in update for the whole batch. The flag is cleared
      // even on failure. The first failing item stops the loop, and earlier commits stay applied.
      synchronized (fWsp) {
        try {
          fWsp.fInUpdate = true;
          for (int i = 0; i < fItemsToCommit.size(); i += 2) { //on avance de 2 en 2
            XItemCache vItemCache = (XItemCache)fItemsToCommit.get(i);
            vItemCache.hCommit((IItem)fItemsToCommit.get(i + 1));
          }
        } finally {
          fWsp.fInUpdate = false;
        }
      }
    }
  }

  /**
   * rollback de la transaction
   *
   * @see com.velvevo.m.bdp.transaction.IHTransaction#hRollback()
   */
  public void hRollback() throws Exception {
    if (fItemsToCommit != null) {
      synchronized (fWsp) {
        try {
          // Same pairing and locking as hCommit.
          fWsp.fInUpdate = true;
          for (int i = 0; i < fItemsToCommit.size(); i += 2) {
            XItemCache vItemCache = (XItemCache)fItemsToCommit.get(i);
            vItemCache.hRollback((IItem)fItemsToCommit.get(i + 1));
          }
        } finally {
          fWsp.fInUpdate = false;
        }
      }
    }
  }

}
