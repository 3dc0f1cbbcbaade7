package com.velvevo.s.fw.log;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

import java.io.Serializable;
import java.util.Date;

/**
 *
 * Interface d'une classe de message, contenant :
 * <ul>
 *   <li> le type de message
 *   <li> le texte associé
 *   <li> le thread d'origine du message
 *   <li> l'origine temporelle
 *   <li> un éventuel message ancêtre.
 * </ul>
 */
public interface IHLogMessage extends Serializable {

	/**
	 * HLogMessage assigns this type to messages built from a Throwable.
	 */
	public final static String TYPE_EXCEPTION = "Exception"; //$NON-NLS-1$
	
	/**
	 * HTrace.hPublishDebug publishes with TYPE_INFO, so debug and info messages cannot be told
	 * apart by type.
	 */
	public final static String TYPE_INFO = "Info"; //$NON-NLS-1$
	public final static String TYPE_ERROR = "Error"; //$NON-NLS-1$
	public final static String TYPE_FATAL_ERROR = "FatalError"; //$NON-NLS-1$
	public final static String TYPE_WARNING = "Warning";  //$NON-NLS-1$

	/**
	 * @return le message ultime ancetre de la pile de message.
	 */
	public IHLogMessage hGetAncetre();

	/**
	 * @return le type de message.
	 */
	public String hGetType();
	
	/**
	 * @return le message ancêtre au message courant.
	 */
	public IHLogMessage hGetFather();

	/**
	 * @return le message associé à un objet d'un type quelconque sous la fome html <br>
	 */
	public String hGetHtml();

	/**
	 * @return le message associé à un objet d'un type quelconque sous forme de chaîne de caractères.
	 */
	public String hGetString();

	/**
	 * @return message d'erreur ou d'information
	 */
	public String hGetText();

	/**
	 * @return le nom du thread à l'origine de l'installation de ce message.
	 */
	public String hGetThreadName();

	/**
	 * @return l'horloge au moment de l'installation du message.
	 */
	public Date hGetTimeStamp();

	/**
	 * Modifie le père du message pour réaliser une chaîne d'erreur.
	 * @param pFather le nouveau message père.
	 */
	public void hSetFather(IHLogMessage pFather);

	/**
	 * Modifie le texte de message.
	 * @param pText message d'erreur ou d'information
	 */
	public void hSetTexte(String pText);

	/**
	 * Ecriture du message avec les spécificités d'un message html.
	 *
	 * @param pBuf buffer de sortie
	 */
	public void hWriteHtml(StringBuffer pBuf);

	/**
	 * Sortie XML du message.
	 * @param pWriter flux de sortie
	 * @param pWithFathers boolean : sortie également de tous les pères
	 * @throws Exception en cas d'anomalie d'écriture.
	 */
	public void hWriteXml(IHXmlWriter pWriter, boolean pWithFathers) throws Exception;

	/**
	 * Ecriture du message.
	 *
	 * @param pBuf buffer de sortie
	 */
	public void hWriteString(StringBuffer pBuf);

}
