package eu.velvevo.commons.security;

/**
 * Représente une autorisation d'accès à une ressource
 */
public enum Access {

  /**
   * Outcome of a permission check. Unknown means the roles gave no decision.
   */
  allowed,
  denied,
  unknown

}
