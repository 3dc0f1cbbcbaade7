package eu.velvevo.orient;

import eu.velvevo.orient.manager.IStManager;

import java.util.List;
import java.util.Set;

/**
 * Point d'accès aux bases de données et gestionnaire des versions
 * Section 0. Options propres au driver
 * Section 1. Fonctions pour les bases : acquisition, fermeture 
 * Section 2. Gestionnaires de bases : enregistrement, accès 
 * Section 3. Migrations : enregistrement, déclenchement
 */
public interface IDbDriver {

  /**
   * The version name for the core schema, used as pDbVersionName.
   */
  String DBVERSION_CORE_NAME = "core";
  /**
   * Sentinel values: -1 means the version is unknown, and 0 is the default version.
   */
  int DBVERSION_UNKNOWN = -1;
  int DBVERSION_DEFAULT = 0;
  //=================================================================================================================
  //Section 0. Options propres au driver
  
  String getName();
  
  /**
   * The URL of the database this driver opens.
   */
  String getUrlDb();

  //=================================================================================================================
  //Section 1. Fonctions pour les bases : acquisition, fermeture
  
  /**
   * Acquiert une base de données.
   * 
   * @return l'instance de IDatabase
   */
  IDatabase acquireDatabase();

  /**
   * Ouvre une base de données pour le thread courant
   * 
   * @return l'instance de IDatabase
   */
  IDatabase openThreadLocalDatabase();

  /**
   * Retourne la base de données courante pour le thread courant
   * 
   * @return l'instance de IDatabase
   */
  IDatabase getThreadLocalDatabase();
  
  /**
   * Ferme la base de données courante pour le thread courant
   */
  void closeThreadLocalDatabase();
  
  
  //=================================================================================================================
  //Section 2. Gestionnaires de bases : enregistrement, accès

  /**
   * Retourne le gestionnaire de base de données associé au driver qui a la clé donnée 
   * @param <RET> Générique super type de IStManager
   * @param pKey La clé associée au gestionnaire
   * @return Le gestionnaire, null s'il n'est pas référencé
   */
  <RET extends IStManager> RET getManager(String pKey);

  /**
   * Ajoute un gestionnaire de base de données au driver
   * @param pManager le gestionnaire
   */ 
  void addManager(IStManager pManager);

  /**
   * Retourne les noms final de tous les gestionnaires de base de données
   * @return les noms final de tous les gestionnaires de base de données
   */
  Set<String> listManagers();

  //=================================================================================================================
  //Section 3. Migrations : enregistrement, déclenchement

  //Section 3.1. Écouteurs
  /**
   * Ajoute un écouteur du cycle de vie des bases de données (création, suppression).
   * 
   * @param pListener l'écouteur de cycle de vie de la base de données 
   */
  void registerDbLifeCycleListener(IDbLifeCycleListener pListener);
  
  /**
   * Retire un écouteur du cycle de vie des bases de données.
   * 
   * @param pListener l'écouteur de cycle de vie de la base de données 
   */
  void unregisterDbLifeCycleListener(IDbLifeCycleListener pListener);
  
  /**
   * Ajoute un écouteur de traitement associé aux transactions sur les storages.
   * 
   * @param pListener l'écouteur de transactions sur les storages
   */
  void registerStorageTxListener(IStorageTxListener pListener);
  
  /**
   * Retire l'écouteur de traitement associé aux transaction sur les storages
   * 
   * @param pListener l'écouteur de transactions sur les storages
   */
  void unregisterStorageTxListener(IStorageTxListener pListener);

  //Section 3.2. Versions et migrations
  
  int getCurrentDbVersion(String pDbVersionName);

  /**
   * Read with getCurrentDbVersion for the same version name. Migrations are defined from a trigger
   * version to a target version.
   */
  int getTargetDbVersion(String pDbVersionName);

  <RET extends IDbDriver> RET setTargetDbVersion(String pDbVersionName, int pVersion);
  
  /**
   * Stored under the version name given by pMigration.getDbVersionName().
   */
  void addMigration(DbMigrationDef pMigration);

  /**
   * Only the migrations whose version name matches.
   */
  List<DbMigrationDef> getMigrations(String pDbVersionName);
  
  //Section 3.3. Traitement liaison
  
  void registerDbMigrationListener(IDbMigrationListener pListener);
  
  /**
   * The listener passed in must be the same one that was registered.
   */
  void unregisterDbMigrationListener(IDbMigrationListener pListener);
  
  //Section 3.4. Traitement autre
  
  /**
   * @return si la base a été validé par la somme de controle ou non
   */
  boolean isCheckSumDb() ;
  
  /**
   * mise à jour l'état de la somme de controle
   * @param pCheckSumDb
   */
  void setCheckSumDb(boolean pCheckSumDb) ;
 
  /**
   * DbDriverProvider calls close() on every driver at shutdown. It calls kill() on a driver that
   * is replaced by another with the same name.
   */
  IStorage getStorage();
    
  /**
   * Fermer proprement la gestion des bases de données du driver
   */
  void close();

  /**
   * Arrête le driver
   */
  void kill();

  /**
   * supprimer la base de données et tous les enregistrements utiles au fonctionnement de la base (schéma).
   */
  void delete();

  
}
