package eu.velvevo.wsp.repos;

/**
 * Uri complète d'un noeud : le code de l'atelier suivi de l'uri du noeud dans l'atelier, ex : "wsp1/dir/a.xml" pour le noeud
 * "/dir/a.xml" de l'atelier "wsp1". Un sous-item est désigné par un suffixe "#id".
 */
public class WspUri {

  /**
   * @param pSubItemId identifiant d'un sous-item, null si aucun.
   */
  public static String buildFullUri(String pWspCode, String pSrcUri, String pSubItemId) {
    // pWspCode must not be null. The extra 16 chars leave room for the '/', the '#' and a short
    // sub-item id.
    StringBuilder vBuf = new StringBuilder(pWspCode.length() + (pSrcUri != null ? pSrcUri.length() : 0) + 16);
    vBuf.append(pWspCode);
    if (pSrcUri != null && pSrcUri.length() > 0) {
      // A separator is added only when missing, so "wsp1" with "dir/a.xml" or "/dir/a.xml" both
      // give "wsp1/dir/a.xml". A null or empty pSrcUri gives just "wsp1".
      if (pSrcUri.charAt(0) != '/') vBuf.append('/');
      vBuf.append(pSrcUri);
    }
    if (pSubItemId != null) vBuf.append('#').append(pSubItemId);
    return vBuf.toString();
  }

  /** Le code de l'atelier (premier segment). */
  public static String extractWspCdFromFullUri(String pFullUri) {
    // A leading '/' is skipped, so "/wsp1/dir" gives "wsp1". With no later '/', the code ends at
    // '#': "wsp1#s" gives "wsp1".
    int vStart = pFullUri.startsWith("/") ? 1 : 0;
    int vEnd = pFullUri.indexOf('/', vStart);
    if (vEnd < 0) {
      vEnd = pFullUri.indexOf('#', vStart);
      if (vEnd < 0) vEnd = pFullUri.length();
    }
    return pFullUri.substring(vStart, vEnd);
  }

  /** L'uri du noeud dans l'atelier (à partir du '/' qui suit le code de l'atelier, sans sous-item), "" pour la racine. */
  public static String extractSrcUriFromFullUri(String pFullUri) {
    // The search starts after any leading '/', so that slash is never taken as the separator:
    // "/wsp1/dir/a.xml#s" gives "/dir/a.xml".
    int vStart = pFullUri.indexOf('/', pFullUri.startsWith("/") ? 1 : 0);
    if (vStart < 0) return "";
    int vEnd = pFullUri.indexOf('#', vStart);
    return vEnd < 0 ? pFullUri.substring(vStart) : pFullUri.substring(vStart, vEnd);
  }
}
