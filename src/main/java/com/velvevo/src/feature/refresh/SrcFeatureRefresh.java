package com.velvevo.src.feature.refresh;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Rafraîchissement des contenus mis en cache.
 */
public class SrcFeatureRefresh {

  /**
   * Aspect d'un serveur : Boolean.TRUE si les contenus qu'il a fournis doivent être recherchés de nouveau (et non
   * rafraîchis) pour refléter ses changements.
   */
  public static final ISrcAspectDef<Boolean> REFIND_SRCCONTENT_FOR_REFRESH = new SrcAspectDef<Boolean>(Boolean.class);

  /**
   * Rafraîchit le contenu s'il fournit un {@link IRefreshAspect}.
   * 
   * @return vrai si le contenu est à jour (rafraîchi, ou sans cache).
   */
  public static boolean refresh(ISrcAspectable pSrc) {
    IRefreshAspect vRefresh = pSrc.getAspect(IRefreshAspect.TYPE);
    // A missing aspect counts as success, since there is then no cache to refresh.
    return vRefresh == null || vRefresh.refresh();
  }

  /**
   * Rafraîchit un contenu obtenu d'un serveur.
   * 
   * @return le contenu à utiliser désormais (le même rafraîchi, ou un nouveau recherché sur le serveur), ou null si
   *         le contenu en cache n'a pu être rafraîchi.
   */
  public static ISrcContent refreshContentFromServer(ISrcServer pServer, String pUri, ISrcContent pCachedContent) {
    // With no cached content, or a server whose aspect is Boolean.TRUE, a fresh lookup by pUri
    // replaces the refresh.
    if (pCachedContent == null || pServer.getAspect(REFIND_SRCCONTENT_FOR_REFRESH) == Boolean.TRUE) {
      return pServer.findContentByUri(pUri);
    }
    return refresh(pCachedContent) ? pCachedContent : null;
  }

  /**
   * Indique si le contenu a changé depuis pLastModif, ou si on ne peut le savoir. Le contenu est rafraîchi avant.
   */
  public static boolean isUpdatedOrUnknown(ISrcContent pSrc, long pLastModif) {
    if (pSrc == null) return true;
    // The refresh result is ignored; the date is read either way.
    refresh(pSrc);
    long vLastModif = pSrc.getTreeLastModif();
    // A date of zero or less on either side counts as unknown and reports a change. Example: 100
    // vs 100 gives false, 100 vs 0 gives true.
    return vLastModif <= 0 || pLastModif <= 0 || vLastModif != pLastModif;
  }
}
