/*
 * Callback told at the start and end of a storage commit.
 */
package eu.velvevo.orient;

import com.orientechnologies.orient.core.tx.OTransaction;

public interface IStorageTxListener {
  void onStartStorageCommit(OTransaction pTx);

  void onEndStorageCommit(OTransaction pTx);
}
