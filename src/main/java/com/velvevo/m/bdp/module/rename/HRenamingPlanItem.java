package com.velvevo.m.bdp.module.rename;

import com.velvevo.m.bdp.item.HQCode;

/**
 * Plan de renommage d'un seul item : les références à l'ancien item (espace, code) sont redirigées vers le nouveau.
 */
public class HRenamingPlanItem extends HRenamingPlan {

  protected String fOldUri;

  protected String fNewUri;

  public HRenamingPlanItem(String pOldSpace, String pOldCode, String pNewSpace, String pNewCode) {
    fOldUri = HQCode.hGetUri(pOldSpace, pOldCode);
    fNewUri = HQCode.hGetUri(pNewSpace, pNewCode);
  }

  @Override
  public String getNewRefUri(String pOldRefUri) {
    return isInPlan(pOldRefUri) ? fNewUri : pOldRefUri;
  }

  @Override
  public boolean isInPlan(String pRefUri) {
    // Exact string match only: relative forms and descendants of the old item are not redirected,
    // and null never matches.
    return fOldUri.equals(pRefUri);
  }
}
