package eu.velvevo.wspodb.synch.client;

import org.jvnet.fastinfoset.ExternalVocabulary;

/**
 ** Connection au serveur de synchro (STS)
 */
public interface ICSynchConnection {
  // Nom des options pour l'authentification
  /**
   ** Account utilisé pour s'authentifier
   */
  public static final String AUTHOPTION_ACCOUNT = "account"; //$NON-NLS-1$
  /**
   ** Password utilisé pour s'authentifier
   */
  public static final String AUTHOPTION_PASSWORD = "password"; //$NON-NLS-1$

  /**
   ** Demande d'enregistré le compte utilisé
   */
  public static final String AUTHOPTION_SAVEACCOUNT = "saveAccount"; //$NON-NLS-1$

  /**
   ** Demande d'enregistré le mot de passe utilisé
   */
  public static final String AUTHOPTION_SAVEPASSWORD = "savePassword"; //$NON-NLS-1$

  /**
   ** Statut possible d'une connexion
   */
  public enum SynchConnStatus {
    /**
     ** On ne sait pas si la connexion est ok ou pas<br>
     ** Par exemple, connexion non configurée, problème de connexion, ou le serveur n'est pas synchronisable
     */
    notAvailable,

    /**
     ** Connexion accessible mais nécessite un authentification pour être opérationnelle.<br>
     ** C'est le cas de départ si aucune auth n'a encore été passée
     */
    needAuth,

    /**
     ** Si demande d'auth passée mais pas encore terminée
     */
    authPending,

    /**
     ** Connexion OK et authentifiée
     */
    connected
  }

  /**
   ** Renseigne l'engine et la vocabulary<br>
   ** L'engine fournit au besoin les properties de connexion
   */
  void initConnection(ICSynchEngine pEngine, ExternalVocabulary pVoc);

  /**
   ** Détermine le statut actuel de la connexion (voir enum)<br>
   ** Et demande une authentification si nécessaire<br>
   ** Retourne: soit notAvailable, soit connected, soit authPending si demande ou needAuth si besoin de demander une auth
   */
  SynchConnStatus getConnStatus(boolean pRefresh);

  /**
   ** Demande une authentification au serveur.<br>
   ** Si les données ont été renseignées, ou si connexion déjà établie, fait l'authentification directement.<br>
   ** Sinon, affiche les prompter à l'utilisateur.<br>
   */
  public void authenticate(Object... pEventuelRapportMontage);

  /**
   ** Libère la connexion STS
   */
  public void disconnect(Object... pEventuelRapportMontage);

  /**
   ** Prépare une conversation (ex une session de synchro)
   */
  public ICSynchRoundTrip newRoundTrip();

  /**
   ** Prépare l'échange suivant d'une conversation
   */
  public ICSynchRoundTrip nextRoundTrip(ICSynchRoundTrip pRt);
}
