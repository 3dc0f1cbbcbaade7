package com.velvevo.s.fw.log;

import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 
 * Classe permettant la gestion des logs.<br>
 * Les messages peuvent être stockés pour être chaînés et envoyés ultérieurement au demandeur.
 * Les messages publiés sont transmis immédiatement aux abonnés (PrintStream, PrintWriter ou lecteurs).
 */
public abstract class HLogMgr {
	// clé = exception; valeur = IHLogMessage
	private static Hashtable sExceptions = new java.util.Hashtable();

	// clé = ObjectOutputStream ou IHLogReader
	private static Vector sSubscribersObject = new Vector();
	/**
	 * Holds PrintStream, PrintWriter and IHLogReaderString subscribers. Each one receives the text
	 * form of a message.
	 */
	private static Vector sSubscribersText = new Vector();


	/**
	 * @param pException Exception de référence
	 * @param pLogMessage message à ajouter à la pile de messages
	 * @return pException
	 */
	public static final Throwable hAddMessage(Throwable pException, IHLogMessage pLogMessage) {
		// Passing false means that when no stack is pending for pException, the given message
		// starts a new stack without the exception's own trace.
		xPush(pException, pLogMessage, false);
		return pException;
	}

	/**
	 * Ajout d'un message d'exception.
	 * @param pException Throwable Exception de référence
	 * @param pMessage description du problème
	 * @return pException
	 */
	public static final Throwable hAddMessage(Throwable pException, String pMessage) {
		IHLogMessage vLogMessage = new HLogMessage(pMessage);
		// Passing true means that when no stack is pending, the exception's stack trace becomes
		// the oldest entry beneath the new message.
		xPush(pException, vLogMessage, true);		
		return pException;
	}

	/**
	 * Ajout d'un message d'exception.
	 * @param pException Throwable Exception de référence
	 * @param pMessage description du problème
	 * @param pType type de message
	 * @return pException
	 */
	public static final Throwable hAddMessage(Throwable pException, String pMessage, String pType) {
		IHLogMessage vLogMessage = new HLogMessage(pMessage, pType);
		xPush(pException, vLogMessage, true);		
		return pException;
	}

	/**
	 * @param pException l'exception source de l'erreur.
	 * @return une message comprenant tous les messages de la pile d'exception correspondant à pException.
	 */
	public static final IHLogMessage hGetMessage(Throwable pException) {
		IHLogMessage vLogMessage = null;
		// The pending stack is taken out of the map so that publishing it does not leave it
		// queued. With no stack, the exception's own trace is returned.
		vLogMessage = (IHLogMessage) sExceptions.get(pException);
		if (vLogMessage == null)
			 vLogMessage = new HLogMessage(pException);
		else hRemoveException(pException);
		return vLogMessage;
	}


	/**
	 * Construction d'une nouvelle exception dont le message est le premier d'une nouvelle pile d'exception
	 * @param pMessage message à placer en tête de pile
	 * @return Nouvelle exception avec sa première entrée de pile
	 */
	public static final Exception hNewException(IHLogMessage pMessage) {
		// The new exception has no message text. Its only description is the stack entry pushed
		// here.
		Exception vExc = new Exception();
		hAddMessage(vExc, pMessage);
		return vExc;
	}

	/**
	 * Construction d'une nouvelle exception dont le message est le premier d'une nouvelle pile d'exception
	 * @param pMessage message à placer en tête de pile
	 * @return Nouvelle exception avec sa première entrée de pile
	 */
	public static final Exception hNewException(String pMessage) {
		Exception vExc = new Exception();
		hAddMessage(vExc, pMessage);
		return vExc;
	}

	/**
	 * Construction d'une nouvelle exception dont le message est le premier d'une nouvelle pile d'exception
	 * @param pMessage texte de description du message
	 * @param pType type de message
	 * @return Nouvelle exception avec sa première entrée de pile
	 */
	public static final Exception hNewException(String pMessage, String pType) {
		Exception vExc = new Exception();
		hAddMessage(vExc, pMessage, pType);
		return vExc;
	}

	/**
	 * Publication d'une nouvelle exception dont le message est le premier d'une nouvelle pile d'exception
	 * @param pText
	 * @see hPublishException(Throwable pException)
	 */
	public static final void hPublishException(String pText) {
		hPublishException(hNewException(pText));
	}

	/**
	 * Publication d'une nouvelle exception dont le message est le premier d'une nouvelle pile d'exception
	 * @param pText
	 * @param pType type de message
	 * @see hPublishException(Throwable pException)
	 */
	public static void hPublishException(String pText, String pType) {
		hPublishException(hNewException(pText, pType));
	}

	/**
	 * Envoi à tous les abonnés de la pile d'exception reliée à l'exception pException.
	 * Si aucune pile d'exception n'existe à ce niveau, seul l'Exception pException est publiée.
	 * Cette Exception est enlevée de la liste des exceptions traitées.
	 * Les piles d'exceptions peuvent être envoyées simultanément à différents objets.
	 * Selon le type de classe, l'envoi est différent :
	 * <ul>
	 *   <li> ObjectOutputStream : ignoré,
	 *   <li> PrintStream, PrintWriter : écriture d'une séquence de texte
	 *   <li> IHLogReaderObject, IHLogReaderString : procédure callBack.
	 * </ul>
		 * @param pException Exception à envoyer
	 */
	public static void hPublishException(Throwable pException) {
		IHLogMessage vLogMessage = hGetMessage(pException);
		xPublish(vLogMessage);
	}

	/**
	 * Publication de toute une nouvelle pile d'exception avec un message de description du problème.
	 * @param pException Exception de référence
	 * @param pText message à ajouter à la pile d'exception
	 * @see hPublishException(Throwable pException)
	 */
	public static void hPublishException(Throwable pException, String pText) {
		hAddMessage(pException, pText);
		hPublishException(pException);
	}

	/**
	 * Publication de toute une nouvelle pile d'exception avec un message de description du problème.
	 * @param pException Exception de référence
	 * @param pText
	 * @param pType type de message
	 * @see hPublishException(Throwable pException)
	 */
	public static void hPublishException(Throwable pException, String pText, String pType) {
		hAddMessage(pException, pText, pType);
		hPublishException(pException);
	}

	/**
	 * Envoi de la totalté des piles d'exceptions mises en attente.
	 * @see #hPublishException(Throwable pException)
	 */
	public static final void hPublishExceptionsAll() {
		// Entries stay in the map after this call, so a later hPublishException on the same
		// exception publishes its stack again.
		IHLogMessage vElem;
		Enumeration vEnum = sExceptions.elements();
		while (vEnum.hasMoreElements()) {
			vElem = (IHLogMessage)vEnum.nextElement();
			xPublish(vElem);
		}
	}

	/**
	 * Envoi d'un message à tous les abonnés
	 * Selon le type de classe, l'envoi est différent :
	 * <ul>
	 *   <li> ObjectOutputStream : ignoré,
	 *   <li> PrintStream, PrintWriter : écriture d'une séquence de texte
	 *   <li> IHLogReaderObject, IHLogReaderString : procédure callBack.
	 * </ul>
		 *
		 * @param pMessage
	 * @see HLogMgr#hPublishException(Throwable pException)
	 */
	public static void hPublishMessage(IHLogMessage pMessage) {
		// Null is ignored here only; hPublishTrace always builds a message.
		if (pMessage != null)
			xPublish(pMessage);
	}

	/**
	 * Envoi d'un message à tous les abonnés
	 * Selon le type de classe, l'envoi est différent :
	 * <ul>
	 *   <li> ObjectOutputStream : ignoré,
	 *   <li> PrintStream, PrintWriter : écriture d'une séquence de texte
	 *   <li> IHLogReaderObject, IHLogReaderString : procédure callBack.
	 * </ul>
	 * @param pMessage à envoyer
	 */
	public static void hPublishTrace(String pMessage) {
		HLogMessage vMess = new HLogMessage(pMessage);
		xPublish(vMess);
	}

	/**
	 * Envoi d'un message à tous les abonnés
	 * Selon le type de classe, l'envoi est différent :
	 * <ul>
	 *   <li> ObjectOutputStream : ignoré,
	 *   <li> PrintStream, PrintWriter : écriture d'une séquence de texte
	 *   <li> IHLogReaderObject, IHLogReaderString : procédure callBack.
	 * </ul>
	 * @param pMessage à envoyer
	 * @param pType type de message
	 */
	public static void hPublishTrace(String pMessage, String pType) {

		HLogMessage vMess = new HLogMessage(pMessage, pType);
		xPublish(vMess);
	}
	
	/**
	 * Débarasse la mémoire de la pile d'exception correspondant à l'exception associée.
	 * @param pException Eception associée à la pile d'exception.
	 */
	public static void hRemoveException(Throwable pException) {
		sExceptions.remove(pException);
	}

	/**
	 * Rajoute un abonné à la liste de messages s'il n'y est pas déjà.
	 * @param pAbonne l'objet abonné
	 */
	public static void hSubscribeObject(IHLogReaderObject pAbonne) {
		if (!sSubscribersObject.contains(pAbonne))
			sSubscribersObject.addElement(pAbonne);
	}

	/**
	 * Rajoute un abonné à la liste de messages s'il n'y est pas déjà.
	 * @param pStream l'objet abonné
	 */
	public static void hSubscribeObject(ObjectOutputStream pStream) {
		if (!sSubscribersObject.contains(pStream))
			sSubscribersObject.addElement(pStream);
	}

	/**
	 * Rajoute un abonné à la liste de messages s'il n'y est pas déjà.
	 * @param pAbonne l'objet abonné
	 */
	public static void hSubscribeString(IHLogReaderString pAbonne) {
		if (!sSubscribersText.contains(pAbonne))
			sSubscribersText.addElement(pAbonne);
	}

	/**
	 * Rajoute un abonné à la liste de messages s'il n'y est pas déjà.
	 * @param pStream l'objet abonné
	 */
	public static void hSubscribeString(PrintStream pStream) {
		if (!sSubscribersText.contains(pStream))
			sSubscribersText.addElement(pStream);
	}

	/**
	 * Rajoute un abonné à la liste de messages s'il n'y est pas déjà.
	 * @param pStream l'objet abonné
	 */
	public static void hSubscribeString(PrintWriter pStream) {
		if (!sSubscribersText.contains(pStream))
			sSubscribersText.addElement(pStream);
	}

	/**
	 * Enlève un abonné à la liste de messages.
	 * La méthode supprime la première référence depuis le premier objet de type pAbonne de la liste.
	 * @param pAbonne l'objet abonné
	 * @return True si l'objet a bien été supprimée.
	 */
	public static boolean hUnsubscribeObject(IHLogReaderObject pAbonne) {
		return sSubscribersObject.removeElement(pAbonne);
	}

	/**
	 * Enlève un abonné à la liste de messages.
	 * La méthode supprime la première référence depuis le premier objet de type pStream de la liste.
	 * @param pStream l'objet abonné
	 * @return True si l'objet a bien été supprimée.
	 */
	public static boolean hUnsubscribeObject(ObjectOutputStream pStream) {
		return sSubscribersObject.removeElement(pStream);
	}

	/**
	 * Enlève un abonné à la liste de messages.
	 * La méthode supprime la première référence depuis le premier objet de type pAbonne de la liste.
	 * @param pAbonne l'objet abonné
	 * @return True si l'objet a bien été supprimée.
	 */
	public static boolean hUnsubscribeString(IHLogReaderString pAbonne) {
		return sSubscribersText.removeElement(pAbonne);
	}

	/**
	 * Enlève un abonné à la liste de messages.
	 * La méthode supprime la première référence depuis le premier objet de type pStream de la liste.
	 * @param pStream l'objet abonné
	 * @return True si l'objet a bien été supprimée.
	 */
	public static boolean hUnsubscribeString(PrintStream pStream) {
		return sSubscribersText.removeElement(pStream);
	}

	/**
	 * Enlève un abonné à la liste de messages.
	 * La méthode supprime la première référence depuis le premier objet de type pStream de la liste.
	 * @param pStream l'objet abonné
	 * @return True si l'objet a bien été supprimée.
	 */
	public static boolean hUnsubscribeString(PrintWriter pStream) {
		return sSubscribersText.removeElement(pStream);
	}

	/**
	 * Ecriture du message à tous les objets abonnés.
	 * @param pLogMessage message à faire passer
	 */
	private static void xPublish(IHLogMessage pLogMessage) {
		Object vOut = null;
		String vMessage = null;
		Enumeration vList = null;

		// Object subscribers receive the message object itself. ObjectOutputStream entries stay
		// subscribed but are skipped.
		vList = sSubscribersObject.elements();
		while (vList.hasMoreElements()) {
			vOut = vList.nextElement();
			// les ObjectOutputStream abonnés ne reçoivent rien
			if (vOut instanceof ObjectOutputStream);
			else if (vOut instanceof IHLogReaderObject) {
				IHLogReaderObject vPrintString = (IHLogReaderObject) vOut;
				vPrintString.hReadObject(pLogMessage);
			}
		}

		vList = sSubscribersText.elements();
		// The text is built only when at least one text subscriber exists.
		if (vList.hasMoreElements()) {
			vMessage = pLogMessage.hGetString();
			while (vList.hasMoreElements()) {
				vOut = vList.nextElement();
				if (vOut instanceof PrintStream) {
					PrintStream vPrintStream = (PrintStream) vOut;
					// hGetString already ends each entry with a line separator, so print is used.
					// The PrintWriter branch uses println and adds one more line break.
					vPrintStream.print(vMessage);
					vPrintStream.flush();
					// A stream that reports an error after flushing is unsubscribed and gets no
					// later messages.
					if (vPrintStream.checkError())
						hUnsubscribeString(vPrintStream);
				} else if (vOut instanceof PrintWriter) {
					PrintWriter vPrintWriter = (PrintWriter) vOut;
					vPrintWriter.println(vMessage);
					vPrintWriter.flush();
					if (vPrintWriter.checkError())
						hUnsubscribeString(vPrintWriter);
				} else if (vOut instanceof IHLogReaderString) {
					IHLogReaderString vPrintString =
						(IHLogReaderString) vOut;
					vPrintString.hReadString(vMessage);
				}
			}
		}
	}

	/**
	 * Rajoute le message dans la pile d'exception.
	 * 
	 * La pile d'exception ne doit pas dépassé une certaine taille.
	 * 
	 * @param pLogMessage message à faire passer
	 */
	private static void xPush(Throwable pException, IHLogMessage pLogMessage, boolean pAddExceptionMessage) {
		IHLogMessage vLogMessage = null;
		vLogMessage = (IHLogMessage) sExceptions.get(pException);
		// The whole chain of the new message is placed on top of the pending stack. Its oldest
		// entry takes the previous head as father, so the new message becomes the head. Pending A,
		// then pushing B, gives B then A.
		if (vLogMessage != null)
			pLogMessage.hGetAncetre().hSetFather(vLogMessage);
		else if (pAddExceptionMessage) {
			pLogMessage.hGetAncetre().hSetFather(new HLogMessage(pException));				
		}
		try {
			// The check runs before the put. The map therefore holds at most 101 entries, and it
			// drops to 1 after a purge.
			if (sExceptions.size() > 100) {
				hPublishMessage(new HLogMessage("Attention : Augmentation anormale de la pile de messages d'anomalie. Purge totale des exceptions.", "Exception")); //$NON-NLS-1$ //$NON-NLS-2$
				Enumeration vEnum = sExceptions.elements();
				while (vEnum.hasMoreElements()) {
					xPublish((IHLogMessage)vEnum.nextElement());
				}
				sExceptions.clear();
			}
		} catch (Exception e) {
			// The map is cleared before the failure is reported. The push made by
			// hPublishException therefore starts from an empty map and cannot trigger the purge
			// again.
			sExceptions.clear();
			hPublishException(e, "Attention : Echec à la publication de la pile d'exception."); //$NON-NLS-1$
		}
		// Replaces any previous stack for this exception, which is already linked under the new
		// head. pException must not be null, because Hashtable rejects null keys.
		sExceptions.put(pException, pLogMessage);
	}

}
