package com.velvevo.s.fw.log;

/**
 * Interface d'une classe devant lire un string de message.
 */
public interface IHLogReaderString {

	/**
	 * Affichage du message passé en paramètre.
	 * @param pText Message à afficher.
	 */
	public void hReadString(String pText);

}
