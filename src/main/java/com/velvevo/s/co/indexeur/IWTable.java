package com.velvevo.s.co.indexeur;

/**
 * Représente une table de l'indexeur
 */
public interface IWTable {
	public String hGetCode();
	/**
	 * Retourne l'index de la table définit par son pCode ou null. Attention, le pCode est une clé prefixée qui n'a rien à voir avec le code de l'index.
	 * 
	 * @return l'index ou null
	 */
	public IWIndex hGetIndex(String pCode) throws Exception;

	/**
	 * Bounds the positions accepted by hGetIndex(int).
	 */
	public int hGetLengthIndex() ;
	public IWIndex hGetIndex(int pIdx);
	public int hGetIdxIndex(String pCode) throws Exception;
	
	/**
	 * Retourne l'index (complet) pour une table qui définit par son code. On utilise un pCode simple qui doit être déclaré total pour cette table dans
	 * l'indexeur. Le pCode de l'index de la table n'est pas obligatoirement le pCode de l'index dans l'indexeur. Le pCode de l'index dans l'indexeur est
	 * composé sur le modèle: [Code table propriétaire de l'index]/[Code de l'index].Il est potentiellement différent est totalement invisible du pCode passé
	 * en paramètre. Si cet index n'existe pas pour cette table, l'index est créé.
	 * 
	 * @return l'index créé dans l'indexeur
	 */
	public IWIndex hGetOrCreateIndex(String pCode, String pType) throws Exception;

}
