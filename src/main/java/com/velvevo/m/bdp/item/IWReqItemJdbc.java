/*
 * Builds the SQL text of an item request one clause at a time. Each write method appends its from,
 * where, extension or hint part to a shared StringBuilder, and xSetParams then binds values on the
 * prepared statement.
 */
package com.velvevo.m.bdp.item;

import java.sql.PreparedStatement;

public interface IWReqItemJdbc {
   
   public void wWriteClauseFrom(StringBuilder pSb, IHRepository pRepos) throws Exception;
	
   public void wWriteClauseWhere(StringBuilder pSb, IHRepository pRepos) throws Exception;
	
   public void wWriteClauseExtension(StringBuilder pSb, IHRepository pRepos) throws Exception;

   public void wWriteClauseHint(StringBuilder pSb, IHRepository pRepos) throws Exception;
	
	public void xSetParams(PreparedStatement pPrepStmt, IHRepository pRepos) throws Exception;

}
