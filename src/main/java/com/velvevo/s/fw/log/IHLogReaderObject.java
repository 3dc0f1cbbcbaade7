package com.velvevo.s.fw.log;

/**
 * Interface d'une classe devant lire un message complet classé par catégorie.
 */
public interface IHLogReaderObject {

	/**
	 * Affichage du message passé en paramètre.
	 * @param pMessage message à afficher.
	 */
	public void hReadObject(IHLogMessage pMessage);

}
