package com.velvevo.s.co.indexeur;

import java.util.Iterator;
import java.util.List;

public interface IWIndexeur {
	public IWTable hGetTable(String pCodeTable) throws Exception;

	public IWRole hGetRole(IWTable pTableFrom, String pCodeRole, IWTable pTableTo) throws Exception;

	/**
	 * Retourne la table définie par le pCodeTable. Si elle n'existe pas elle est créée dans l'indexeur.
	 * 
	 * @return la table
	 */
	public IWTable hGetOrCreateTable(String pCodeTable) throws Exception;

	/**
	 * Le role de la table source pTableFrom vers la table pTableTo (spécifique). En cas d'absence du role dans l'indexeur, il est ajouté.
	 */
	public IWRole hGetOrCreateRole(IWTable pTableFrom, String pCodeRole, IWTable pTableTo) throws Exception;

	/**
	 * Création d'une requête
	 */
	public IWRequest hCreateRequest(IWTable pTable) throws Exception;

	/**
	 * Retourne toutes les lignes correspondantes à la requête sous forme d'une liste. Si la requête n'est pas restreinte sur une table (ou,sauf,...) retourne
	 * une erreur. Si l'indexeur ne sait pas ordonner le résultat, la liste est triée par id croissant.
	 * 
	 * @return la liste des lignes sous forme de {@link IWRawDef}
	 */
	public List hSelectList(IWRequest pRequest) throws Exception;

	/**
	 * @return Iterator sur les lignes correspondantes à la requête. Si l'indexeur ne sait pas ordonner le résultat, la liste est triée par id croissant.
	 */
	public Iterator hSelectIterator(IWRequest pRequest) throws Exception;

	/**
	 * Retourne une définition de ligne
	 */
	public IWRawDef hCreateRawDef(IWTable pTable) throws Exception;

	/**
	 * Ajoute une ligne en générant son ident.
	 */
	public void hAddRaw(IWRawDef pRawDef) throws Exception;

	/**
	 * Adds the row or replaces an existing row with the same id.
	 */
	public void hAddOrUpdateRaw(IWRawDef pRawDef) throws Exception;

	/**
	 * Supprime toutes les lignes de pTable dont l'id commence par pIdPrefix. Si pIdPrefix est null ou vide, supprime la table.
	 * 
	 * @return nb lignes supprimées
	 */
	public int hRemoveRaw(IWTable pTable, String pIdPrefix) throws Exception;

	/**
	 * Crée un lien entre les tables concernées par pRole et la ligne pId d'une table (cela peut supprimer tous les autres liens existants sur le même id si
	 * pRole est une relation un vers un ou un vers plusieurs.
	 */
	public void hAddLink(String pId, IWRole pRole, String pIdDest) throws Exception;

	/**
	 * Supprimer les liens existants qui concerne pId par rapport a pRole. Si pRole n'est pas spécifié, supprime tous les liens de pId. Si pIdDest est non null,
	 * ne conserve que les liens vers id dest.
	 */
	public int hRemoveLink(String pId, IWRole pRole, String pIdDest) throws Exception;

	/**
	 * Ajoute une ligne de la table.
	 */
	public void hAddRaw(IWTable pTable, String pIdRaw) throws Exception;

}
