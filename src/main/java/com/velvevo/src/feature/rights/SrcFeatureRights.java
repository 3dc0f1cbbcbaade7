package com.velvevo.src.feature.rights;

import com.velvevo.src.aspect.ISrcAspectable;

/**
 * Contrôle des droits d'accès d'un contenu (voir {@link IAccessRightsAspect}).
 */
public class SrcFeatureRights {

  /** Tous les droits. */
  public static final int ALL_RIGHTS = 0x1FF;

  /** Droits du contenu : tous s'il ne fournit pas d'{@link IAccessRightsAspect}. */
  public static int getAllowedRights(ISrcAspectable pSrc) {
    IAccessRightsAspect vRights = pSrc.getAspect(IAccessRightsAspect.TYPE);
    return vRights != null ? vRights.getRights() : ALL_RIGHTS;
  }

  /** Indique si tous les droits demandés sont accordés. */
  public static boolean isAllowed(ISrcAspectable pSrc, int pRights) {
    // Every requested bit must be set, so asking for 0 always succeeds. Example: with 0x5 allowed,
    // asking 0x1 gives true and 0x9 gives false.
    return (getAllowedRights(pSrc) & pRights) == pRights;
  }
}
