package com.velvevo.m.bdp.transaction;

/**
 * Une transaction sur un workspace, obtenue par IHWorkspace.hTransactionOpen() et validée ou annulée par le
 * workspace (hTransactionCommit / hTransactionRollback). Chaque stockage a sa propre implémentation
 * (XTransactionFs, HTransactionJdbc) ; HTransactionFake sert là où aucune transaction n'est tenue.
 */
public interface IHTransaction {

}
