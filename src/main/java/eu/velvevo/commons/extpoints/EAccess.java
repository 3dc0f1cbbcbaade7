package eu.velvevo.commons.extpoints;

/**
 * Accès d'un rôle à une permission : autorisée, refusée, ou inconnue (aucune règle, ou règle
 * effacée : la décision revient à la permission parente ou aux autres rôles).
 */
public enum EAccess {
  /**
   * unknown is what an erase rule stores; permission checks treat it as if there were no rule.
   */
  allowed, denied, unknown
}
