package eu.velvevo.commons.log;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import eu.velvevo.commons.log.ILogMsg.LogType;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;

/**
 * Classe permettant la gestion des logs.<br>
 * Les messages peuvent être empilés sur une exception (pile de messages) pour être publiés
 * ultérieurement. Les messages publiés sont transmis immédiatement aux abonnés (PrintStream,
 * PrintWriter). Successeur de com.velvevo.s.fw.log.HLogMgr.
 * Les descriptions suivent la syntaxe de java.util.Formatter avec leurs variables.
 */
public abstract class LogMgr {

  // clé = exception; valeur = ILogMsg (tête de la pile de messages)
  private static Hashtable<Throwable, ILogMsg> sExceptions = new Hashtable<Throwable, ILogMsg>();

  // abonnés texte : PrintStream ou PrintWriter
  private static List<Object> sSubscribersText = new ArrayList<Object>();

  //
  // Pile de messages
  //

  /**
   * @param pException Exception de référence
   * @param pLogMsg message à ajouter à la pile de messages
   * @return pException
   */
  public static final <T extends Throwable> T addMessage(T pException, ILogMsg pLogMsg) {
    // Passes false: when the exception has no stack yet, pLogMsg alone starts it, with no message
    // built from the exception.
    xPush(pException, pLogMsg, false);
    return pException;
  }

  /**
   * Ajout d'un message d'erreur à la pile de l'exception.
   * @param pException Exception de référence
   * @param pMessage description du problème (format java.util.Formatter)
   * @param pVariables variables de la description
   * @return pException
   */
  public static final <T extends Throwable> T addMessage(T pException, String pMessage, Object... pVariables) {
    // Passes true: when there is no stack yet, a message built from the exception itself becomes
    // the oldest entry.
    xPush(pException, new LogMsg(pMessage, LogType.Error, pVariables), true);
    return pException;
  }

  /**
   * Ajout d'un message typé à la pile de l'exception.
   * @return pException
   */
  public static final <T extends Throwable> T addMessage(T pException, String pMessage, LogType pType, Object... pVariables) {
    xPush(pException, new LogMsg(pMessage, pType, pVariables), true);
    return pException;
  }

  /**
   * Ajoute le message à la pile de l'exception et rend une exception non contrôlée
   * (l'exception elle-même si elle l'est déjà, sinon une TunneledException qui la porte).
   */
  public static final RuntimeException wrapMessage(Throwable pException, String pMessage, Object... pVariables) {
    addMessage(pException, pMessage, pVariables);
    // The message is pushed on pException before wrapping. xPopStack follows TunneledException
    // causes, so the stack is still found from the wrapper.
    return TunneledException.wrap(pException);
  }

  /**
   * @param pException l'exception source de l'erreur.
   * @return le message de tête de la pile de messages de pException (retirée de la liste des
   *         exceptions en attente), ou un message construit à partir de l'exception.
   */
  public static final ILogMsg getMessage(Throwable pException) {
    // Popping removes the entry. A second call for the same exception gives a message rebuilt from
    // the exception, without the stack.
    ILogMsg vLogMsg = xPopStack(pException);
    if (vLogMsg == null) {
      Throwable vSrc = pException;
      while (vSrc instanceof TunneledException && vSrc.getCause() != null) vSrc = vSrc.getCause();
      vLogMsg = new LogMsg(vSrc);
    }
    return vLogMsg;
  }

  /**
   * Construction d'une nouvelle exception dont le message est le premier d'une nouvelle pile.
   */
  public static final ScException newException(ILogMsg pLogMsg) {
    ScException vExc = new ScException(pLogMsg.getDescription());
    // The new exception has no stack and false is passed, so pLogMsg is its only entry.
    addMessage(vExc, pLogMsg);
    return vExc;
  }

  /**
   * Construction d'une nouvelle exception dont le message est le premier d'une nouvelle pile.
   */
  public static final ScException newException(String pMessage, Object... pVariables) {
    return newException(new LogMsg(pMessage, LogType.Error, pVariables));
  }

  /**
   * Construction d'une nouvelle exception dont le message est le premier d'une nouvelle pile.
   */
  public static final ScException newException(String pMessage, LogType pType, Object... pVariables) {
    return newException(new LogMsg(pMessage, pType, pVariables));
  }

  /**
   * Débarasse la mémoire de la pile de messages correspondant à l'exception.
   */
  public static void removeException(Throwable pException) {
    // Use this for exceptions handled without being published. Otherwise the entry stays in
    // sExceptions until the purge above 100.
    xPopStack(pException);
  }

  //
  // Publication
  //

  /**
   * Publication d'une nouvelle exception dont le message est le premier d'une nouvelle pile.
   */
  public static final void publishException(String pMessage, Object... pVariables) {
    publishMessage(new LogMsg(pMessage, LogType.Error, pVariables));
  }

  /**
   * Publication d'une nouvelle exception dont le message est le premier d'une nouvelle pile.
   */
  public static final void publishException(String pMessage, LogType pType, Object... pVariables) {
    publishMessage(new LogMsg(pMessage, pType, pVariables));
  }

  /**
   * Envoi à tous les abonnés de la pile de messages reliée à l'exception pException. Si aucune
   * pile n'existe, seule l'exception est publiée. Cette exception est enlevée de la liste des
   * exceptions en attente.
   */
  public static void publishException(Throwable pException) {
    // getMessage removes the stack, so the exception is published once with its whole stack.
    xPublish(getMessage(pException));
  }

  /**
   * Publication de toute la pile de l'exception avec un message de description du problème.
   */
  public static void publishException(Throwable pException, String pMessage, Object... pVariables) {
    addMessage(pException, pMessage, pVariables);
    publishException(pException);
  }

  /**
   * Publication de toute la pile de l'exception avec un message typé.
   */
  public static void publishException(Throwable pException, String pMessage, LogType pType, Object... pVariables) {
    addMessage(pException, pMessage, pType, pVariables);
    publishException(pException);
  }

  /**
   * Envoi d'un message à tous les abonnés.
   */
  public static void publishMessage(ILogMsg pMessage) {
    if (pMessage != null) xPublish(pMessage);
  }

  /**
   * Envoi d'une trace (message d'information) à tous les abonnés.
   */
  public static void publishTrace(String pMessage, Object... pVariables) {
    xPublish(new LogMsg(pMessage, LogType.Info, pVariables));
  }

  /**
   * Envoi d'une trace typée à tous les abonnés.
   */
  public static void publishTrace(String pMessage, LogType pType, Object... pVariables) {
    xPublish(new LogMsg(pMessage, pType, pVariables));
  }

  //
  // Abonnés
  //

  /**
   * Abonne un flux texte (PrintStream) aux messages publiés.
   * @param pExclusive true : ce flux devient le seul abonné ; false : il est ajouté aux abonnés
   *          s'il n'y est pas déjà.
   */
  public static void subscribeAsString(PrintStream pStream, boolean pExclusive) {
    xSubscribe(pStream, pExclusive);
  }

  /**
   * Abonne un flux texte (PrintWriter) aux messages publiés.
   * @see #subscribeAsString(PrintStream, boolean)
   */
  public static void subscribeAsString(PrintWriter pWriter, boolean pExclusive) {
    xSubscribe(pWriter, pExclusive);
  }

  /**
   * Désabonne un flux.
   * @return true si le flux était abonné.
   */
  public static boolean unsubscribe(Object pStream) {
    synchronized (sSubscribersText) {
      // Every access to the list synchronizes on the list itself, as xSubscribe and xPublish do.
      return sSubscribersText.remove(pStream);
    }
  }

  //
  // Méthodes privées
  //

  private static void xSubscribe(Object pStream, boolean pExclusive) {
    synchronized (sSubscribersText) {
      // Exclusive mode drops every subscriber, PrintStream and PrintWriter alike.
      if (pExclusive) sSubscribersText.clear();
      // A stream subscribed twice is kept once, so it is written once per message.
      if (!sSubscribersText.contains(pStream)) sSubscribersText.add(pStream);
    }
  }

  /**
   * Ecriture du message (avec ses ancêtres) à tous les abonnés.
   */
  private static void xPublish(ILogMsg pLogMsg) {
    Object[] vSubscribers;
    synchronized (sSubscribersText) {
      // With no subscriber, the message is not even formatted.
      if (sSubscribersText.isEmpty()) return;
      // Writing happens on this snapshot outside the lock, so a slow stream does not block
      // subscribing, and unsubscribing inside the loop leaves the array unchanged.
      vSubscribers = sSubscribersText.toArray();
    }
    // The message is formatted once, with its ancestors, for all subscribers.
    String vMessage = pLogMsg.readAsTextFormat(true);
    for (Object vOut : vSubscribers) {
      if (vOut instanceof PrintStream) {
        PrintStream vPrintStream = (PrintStream) vOut;
        vPrintStream.print(vMessage);
        vPrintStream.flush();
        // A stream in error is dropped after this message; the other subscribers still receive it.
        if (vPrintStream.checkError()) unsubscribe(vPrintStream);
      } else if (vOut instanceof PrintWriter) {
        PrintWriter vPrintWriter = (PrintWriter) vOut;
        vPrintWriter.print(vMessage);
        vPrintWriter.flush();
        if (vPrintWriter.checkError()) unsubscribe(vPrintWriter);
      }
    }
  }

  /**
   * Retire et rend la pile de messages de l'exception (ou, pour une TunneledException sans pile
   * propre, celle de l'exception qu'elle porte).
   */
  private static ILogMsg xPopStack(Throwable pException) {
    ILogMsg vLogMsg = null;
    Throwable vExc = pException;
    // Walks down TunneledException causes until an entry is found. A non-tunneled exception
    // without an entry ends the search. At most one entry is removed.
    while (vExc != null) {
      vLogMsg = sExceptions.remove(vExc);
      if (vLogMsg != null || !(vExc instanceof TunneledException)) break;
      vExc = vExc.getCause();
    }
    return vLogMsg;
  }

  /**
   * Rajoute le message en tête de la pile de l'exception. La liste des exceptions en attente ne
   * doit pas dépasser une certaine taille.
   */
  private static void xPush(Throwable pException, ILogMsg pLogMsg, boolean pAddExceptionMessage) {
    // The existing stack, possibly found under a wrapped cause, is removed and stored again under
    // pException, so pushing on a wrapper moves the stack to the wrapper.
    ILogMsg vParent = xPopStack(pException);
    if (vParent != null) {
      // The oldest ancestor of the new message gets the old stack as parent, so the whole new
      // chain sits on top.
      pLogMsg.getFirstAncestorMsg().setParentMsg(vParent);
    } else if (pAddExceptionMessage) {
      Throwable vSrc = pException;
      while (vSrc instanceof TunneledException && vSrc.getCause() != null) vSrc = vSrc.getCause();
      pLogMsg.getFirstAncestorMsg().setParentMsg(new LogMsg(vSrc));
    }
    try {
      // More than 100 pending stacks means many were never published or removed. All of them are
      // published, after a warning, and then dropped to bound memory.
      if (sExceptions.size() > 100) {
        publishMessage(new LogMsg("Attention : Augmentation anormale de la pile de messages d'anomalie. Purge totale des exceptions.", LogType.Exception)); //$NON-NLS-1$
        for (ILogMsg vElem : sExceptions.values().toArray(new ILogMsg[0])) {
          xPublish(vElem);
        }
        sExceptions.clear();
      }
    } catch (Exception e) {
      // If publishing fails, the map is cleared anyway and the new entry is still stored.
      sExceptions.clear();
    }
    // Hashtable refuses null keys, so pException must not be null.
    sExceptions.put(pException, pLogMsg);
  }
}
