package com.velvevo.m.bdp.transaction;

import com.velvevo.s.fw.pooljdbc.IHPoolConnectionJdbc;

import java.sql.Connection;

public class HTransactionJdbc implements IHTransaction {
	// Le pool JDBC
	public IHPoolConnectionJdbc fPool = null;
	// La connection
	public Connection fConnection = null;

	public HTransactionJdbc(IHPoolConnectionJdbc pPool, Connection pCon) {
		fConnection = pCon;
		fPool = pPool;
	}

	/**
	 * Utilisé pour récupérer une connexion JDBC pour accéder à BDP
	 */
	public Connection xGetConnectionBdp() {
		// Both accessors return the same connection, so repository and standard data go through
		// one JDBC connection.
		return fConnection;
	}

	/**
	 * Utilisé pour récupérer une connexion JDBC pour accéder aux données standard (via JDBC)
	 */
	public Connection xGetConnectionSdr() {
		return fConnection;
	}
}
