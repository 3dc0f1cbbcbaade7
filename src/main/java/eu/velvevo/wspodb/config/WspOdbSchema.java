package eu.velvevo.wspodb.config;

/**
 * Cluster names are looked up by name in existing databases, so changing a value here would no
 * longer find clusters that were already created.
 */
public class WspOdbSchema {
  /** Identifiant de version de la base de données. */
  public static final String DBVERSION_WSP = "wsp";

  /** Nom du cluster référencant les blobs racines. */
  public static final String CLUSTER_ROOTS        = "roots";
  /**
   * Unlike CLUSTER_ROOTS, these clusters are not created by DefautDbListener.
   */
  public static final String CLUSTER_HISTO        = "histo";
  public static final String CLUSTER_VERSIONS     = "versions";
  public static final String CLUSTER_SYNCHRO      = "synchro";
  
  
  /** Identifiant du manager récupérant/générant l'uid unique du repository. */
  public static final String MGRKEY_REPOSPROPERTIES        = "reposProperties";

  /** Identifiant du manager gérant la génération des identifiants Sc (aka le dernier Scid créé). */
  public static final String MGRKEY_SCIDFACTORY            = "ScIdFactory";
  /** Identifiant du manager gérant l'index d'accès aux blobs par Scid. */
  public static final String MGRKEY_SCIDINDEX              = "ScIdIndex";
  /** Identifiant du manager gérant la création de numéros de modification (touchStamp) de proche en proche */
  public static final String MGRKEY_TOUCHSTAMPFACTORY      = "touchStampFactory";
  /** Identifiant du manager gérant la création de séries de synchro */
  public static final String MGRKEY_SYNCHSERVERIDFACTORY   = "synchServerIdFactory";
  

  /** Propriété contenant le dernier ScId créé dans le référentiel. */
  public static final String PROPKEY_LASTSCID              = "lastScId";

}
