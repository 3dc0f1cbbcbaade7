package com.velvevo.m.bdp.module.rename;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.LogMgr;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plan de renommage d'un lot de noeuds copiés ou déplacés ensemble (addRenamingEntry pour chaque noeud).
 * <p>Une référence vers un noeud du lot (ou vers un descendant) est redirigée vers la nouvelle place de ce noeud ;
 * une référence relative vers un noeud hors du lot est recalculée depuis la cible pour continuer à désigner le même
 * noeud. Les références par id ne changent pas.
 */
public class HRenamingPlanSet extends HRenamingPlan {

  /** Uri source -> uri cible, dans l'ordre d'ajout. */
  protected Map<String, String> fEntries = new LinkedHashMap<>();

  /**
   * A repeated source URI replaces its target but keeps its first position in the order.
   */
  public void addRenamingEntry(ISrcNode pFrom, ISrcNode pTarget) {
    fEntries.put(pFrom.getSrcUri(), pTarget.getSrcUri());
  }

  @Override
  public String getNewRefUri(String pOldRefUri) {
    try {
      // Empty, path-id and id references never move, so they are returned unchanged.
      if (pOldRefUri == null || pOldRefUri.length() == 0 || SrcFeaturePaths.isPathId(pOldRefUri) || SrcFeatureIds.isSrcId(pOldRefUri)) return pOldRefUri;
      boolean vAbsolute = SrcFeaturePaths.isPathAbsolute(pOldRefUri);
      String vOldUri = vAbsolute ? pOldRefUri : (fSrcFrom != null ? SrcFeaturePaths.resolvePath2Uri(pOldRefUri, fSrcFrom.getSrcUri(), true) : null);
      // With no source context a relative reference cannot be resolved, so it is kept as written.
      if (vOldUri == null) return pOldRefUri;
      String vNewUri = xRenameUri(vOldUri);
      if (vAbsolute) return vNewUri != null ? vNewUri : pOldRefUri;
      if (vNewUri == null) vNewUri = vOldUri;
      // With no target context the absolute URI is returned instead of a relative path.
      if (fTargetSrc == null) return vNewUri;
      return SrcFeaturePaths.buildRelativePathBetween2Uri(fTargetSrc.getSrcUri(), true, vNewUri);
    } catch (Exception e) {
      LogMgr.publishException(e);
      return pOldRefUri;
    }
  }

  @Override
  public boolean isInPlan(String pRefUri) {
    if (pRefUri == null) return false;
    String vUri = pRefUri;
    try {
      if (!SrcFeaturePaths.isPathAbsolute(pRefUri) && fSrcFrom != null) vUri = SrcFeaturePaths.resolvePath2Uri(pRefUri, fSrcFrom.getSrcUri(), true);
    } catch (Exception e) {
      return false;
    }
    return vUri != null && xRenameUri(vUri) != null;
  }

  /**
   * @return la nouvelle uri si pUri est un noeud du lot ou un de ses descendants, null sinon.
   */
  protected String xRenameUri(String pUri) {
    String vTarget = fEntries.get(pUri);
    if (vTarget != null) return vTarget;
    // Without an exact match, the first ancestor in insertion order wins, even over a closer one.
    for (Map.Entry<String, String> vEntry : fEntries.entrySet()) {
      String vFrom = vEntry.getKey();
      // The '/' test stops /ab from matching entry /a; with /a mapped to /z, /a/b becomes /z/b.
      if (pUri.length() > vFrom.length() && pUri.startsWith(vFrom) && pUri.charAt(vFrom.length()) == '/') {
        return vEntry.getValue().concat(pUri.substring(vFrom.length()));
      }
    }
    return null;
  }
}
