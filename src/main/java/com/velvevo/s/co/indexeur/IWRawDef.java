package com.velvevo.s.co.indexeur;

/**
 * Définition d'une ligne à ajouter dans la table.
 */
public interface IWRawDef {
	public IWTable hGetTable();

	public String hGetId();

	public void hSetId(String pId) throws Exception;

	/**
	 * Vide les données de l'index. A utiliser avec précaution
	 */
	public void hResetValeur(IWIndex pIndex) throws Exception;

	public void hAddValeurAlpha(IWIndex pIndex, String pCle) throws Exception;

	/**
	 * Occurrences are addressed by number within one index, in the order they were added.
	 */
	public void hSetValeurAlpha(IWIndex pIndex, int pNoOccurrence, String pCle) throws Exception;

	public boolean hRemoveValeur(IWIndex pIndex, int pNoOccurrence) throws Exception;

	public void hAddValeurAlphaBorneInt(IWIndex pIndex, String pCle, int pBorneMin, int pBorneMax) throws Exception;

	public void hSetValeurAlphaBorneInt(IWIndex pIndex, int pNoOccurrence, String pCle, int pBorneMin, int pBorneMax) throws Exception;

}
