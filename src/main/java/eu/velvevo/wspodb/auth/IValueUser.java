package eu.velvevo.wspodb.auth;

/**
 * Valeur (racine d'un enregistrement) d'un utilisateur ou d'un groupe de la base.
 */
public interface IValueUser {

  /**
   * Le compte de l'utilisateur.
   */
  String getAccount();
}
