package com.velvevo.m.co.user;

import java.util.List;

/**
 * Interface commune à tous les acteurs (utilisateurs)
 */
public interface IWUser extends Comparable {

	/**
	 * Code de l'acteur pour l'utilisateur invité.
	 */
	public static String			COMPTE_INVITE	= "invite";

	/**
	 * Code d'account spécifique.
	 */
	public String hGetAccount();

	/**
	 * Méthode d'extension pour récupérer des attributs propre à un acteur.
	 * @param pNomAttribute le nom d'un attribut qui caractérise l'acteur.
	 * @return la valeur de l'attribut spécifié.
	 * @throws Exception
	 */
	public String hGetAttribute(String pNomAttribute) throws Exception;

	/**
	 * Email de contact de l'acteur
	 */
	public String hGetEmail();

	/**
	 * Le nom de l'acteur
	 */
	public String hGetNom();

	/**
	 * Le prénom pour l'acteur
	 */
	public String hGetPrenom();

	/**
	 * Le prénom et le nom concaténés.
	 */
	public String hGetPrenomNom();

	/**
	 * Récupère les rights (roles) de l'acteur.
	 */
	public List hGetRights() throws Exception;
	/**
	 * @param pRole le nom d'un role.
	 * @return 1 si l'actrice possède le role donné, 0 sinon.
	 * @throws Exception
	 */
	public int hHasRight(String pRole) throws Exception;

	/**
	 * Pour écrire dans le le fichier de log de l'actrice (si activé).
	 * @param pEvenement
	 * @throws Exception
	 */
	public void hLog(String pEvenement) throws Exception;

	/**
	 * Détermine si le mot de passe proposé est valide ou non.
	 * @param pPassword
	 * @return Si le mot de passe est valide.
	 */
	public boolean hValidPassword(String pPassword) throws Exception;

}
