package com.velvevo.s.co.indexeur;

/**
 * Requête sur une table de l'indexeur.
 */
public interface IWRequest {
	public IWTable hGetTable();

	/**
	 * Restreint le champ d'application de la requête à la ligne dont le id est le id passé en paramètre.
	 */
	public void hRestrictId(String pId);

	/**
	 * Single-key form; the parser uses it when exactly one key was read.
	 */
	public void hRestrictAlpha(IWIndex pIndex, String pCle);

	public void hRestrictAlpha(IWIndex pIndex, String[] pArrayCle);

	/**
	 * Bounds are inclusive or exclusive as the implementation defines; the parser passes the full
	 * int range for an absent bound.
	 */
	public void hRestrictAlphaBorneInt(IWIndex pIndex, String pCle, int pBorneMin, int pBorneMax);

	/**
	 * The three arrays are parallel: entry i of each belongs to the same key.
	 */
	public void hRestrictAlphaBorneInt(IWIndex pIndex, String[] pArrayCle, int[] pBorneMins, int[] pBorneMaxs);

	/**
	 * Execute la requête de pTable par rapport au lien pRole. La requête devient la requête pTable
	 */
	public void hRestrictTo(IWRequest pTable, IWRole pRole);

	/**
	 * Execute la requête de pTableFrom vers la ligne pIdTableTo par rapport au lien pRole. La requête devient la requête de pTableFrom
	 */
	public void hRestrictTo(String pIdTableFrom, IWRole pRole);

	/**
	 * Execute la requête de la table du lien pRole vers pTableTo : la ligne de pTableTo qui se trouve de l'autre côte du lien pRole (s'il existe) La requête
	 * devient la requête de pTableTo.
	 */
	public void hRestrictFrom(IWRole pRole, IWRequest pTableTo);

	/**
	 * Execute la requête de la table du lien pRole pIdTableTo : la ligne de de la table du lien qui se trouve de l'autre coté du lien pRole (s'il existe) La
	 * requête devient la requête de pTableTo.
	 */
	public void hRestrictFrom(IWRole pRole, String pIdTableTo);

	/**
	 * Rows matching pTable are added to this request's results; the parser then keeps restricting
	 * pTable for the branch.
	 */
	public void hUnion(IWRequest pTable);

	/**
	 * Supprime les valeurs éligibles par pTable au champ d'application de la requête
	 */
	public void hExclude(IWRequest pTable);

	/**
	 * Keeps only the rows that also match pTable.
	 */
	public void hIntersect(IWRequest pTable);
}
