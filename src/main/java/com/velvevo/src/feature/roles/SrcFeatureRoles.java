package com.velvevo.src.feature.roles;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.commons.security.IUserRoles;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.user.IRolesSpecifier;

/**
 * Rôles des utilisateurs sur les noeuds : rôles hérités des ancêtres, surchargés par le noeud.
 */
public class SrcFeatureRoles {

  /** Aspect : rôles de l'utilisateur courant sur le noeud. */
  public static final ISrcAspectDef<IUserRoles> USERROLES_ASPECT = new SrcAspectDef<IUserRoles>(IUserRoles.class, SrcAspectDef.FLAG_READ_META);

  /** Aspect : spécification des rôles accordés ou refusés aux utilisateurs sur le noeud. */
  public static final ISrcAspectDef<IRolesSpecifier> ROLESSPECIFIER_ASPECT = new SrcAspectDef<IRolesSpecifier>(IRolesSpecifier.class, SrcAspectDef.FLAG_READ_META | SrcAspectDef.FLAG_WRITE_META);

  /** Aspect : points d'extension (permissions par rôle) dont relève le noeud. */
  public static final ISrcAspectDef<ExtPoints> EXTPOINTS_ASPECT = new SrcAspectDef<ExtPoints>(ExtPoints.class);

  /** Rôles effectifs de l'utilisateur courant sur le noeud (vide si le noeud ne gère pas de rôles). */
  public static RolesSet getRoles(ISrcAspectable pNode) {
    IUserRoles vRoles = pNode.getAspect(USERROLES_ASPECT);
    // A node without the roles aspect yields a new empty set, never null, so callers need no null
    // check.
    return vRoles != null ? RolesSet.getRoles(vRoles) : new RolesSet();
  }

  /** Rôles hérités des ancêtres du noeud (vide si le noeud ne gère pas de rôles). */
  public static RolesSet getInheritedRoles(ISrcAspectable pNode) {
    IUserRoles vRoles = pNode.getAspect(USERROLES_ASPECT);
    // Unlike getRoles, this returns the aspect's own inherited set without going through
    // RolesSet.getRoles. The empty fallback is again a new set.
    return vRoles != null ? vRoles.getInheritedRoles() : new RolesSet();
  }

  /** Applique à pSetToUpdate les surcharges de rôles du noeud et le retourne. */
  public static RolesSet overrideRoles(ISrcAspectable pNode, RolesSet pSetToUpdate) {
    IUserRoles vRoles = pNode.getAspect(USERROLES_ASPECT);
    // Without the roles aspect the set comes back unchanged. With it, the set is modified in
    // place, and the same instance is returned either way.
    if (vRoles != null) vRoles.overrideRoles(pSetToUpdate);
    return pSetToUpdate;
  }
}
