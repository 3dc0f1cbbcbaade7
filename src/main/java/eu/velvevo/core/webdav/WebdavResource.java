package eu.velvevo.core.webdav;

import java.util.Date;

/**
 * Modèle pour stocker les (méta)données de base d'une ressource webdav (successeur de
 * com.velvevo.m.co.dialog.webdav.HWebdavResource).
 */
public class WebdavResource {

  /** Type de ressource d'un dossier. */
  public static final String TYPE_RESOURCE_COLLECTION = "collection";

  /** Attribut WebDav : la valeur est "collection" si c'est un dossier. */
  protected String fResourceType = null;

  /** Le path calculé de la ressource (= fUrlRoot + fUriInRoot). */
  protected String fPath = null;

  /** Racine webdav du site ; fUriInRoot est l'uri relative à cette racine. */
  protected String fUrlRoot = null;

  /**
   * Uri relative to fUrlRoot. getPath appends it unchanged, so the separator between the two must
   * already be in one of them.
   */
  protected String fUriInRoot = null;

  /** Attribut WebDav : date de dernière modification. */
  protected Date fModifDate = null;

  /** Attribut WebDav : taille en octets d'un fichier ; -1 si elle n'est pas connue. */
  protected long fContentLength = -1;

  /** Attribut WebDav : type mime du contenu. */
  protected String fContentType = null;

  /** Attribut WebDav : date de création. */
  protected Date fCreationDate = null;

  /** Attribut WebDav : nom. */
  protected String fDisplayName = null;

  public long getContentLength() {
    return fContentLength;
  }

  public String getContentType() {
    return fContentType;
  }

  public String getResourceType() {
    return fResourceType;
  }

  public Date getCreationDate() {
    return fCreationDate;
  }

  /**
   * Le nom court, construit à partir du path s'il n'a pas été fixé.
   */
  public String getDisplayName() {
    if (fDisplayName == null) constructDisplayNameFromPath();
    return fDisplayName;
  }

  public Date getModifDate() {
    return fModifDate;
  }

  /**
   * Le path de la ressource (fUrlRoot + fUriInRoot), calculé au besoin.
   */
  public String getPath() {
    // Both fUrlRoot and fUriInRoot must be set before the first call. The result is cached until
    // setUrlRoot or setUriInRoot clears it.
    if (fPath == null) fPath = fUrlRoot.concat(fUriInRoot);
    return fPath;
  }

  public String getUrlRoot() {
    return fUrlRoot;
  }

  public String getUriInRoot() {
    return fUriInRoot;
  }

  public void setContentLength(long pContentLength) {
    fContentLength = pContentLength;
  }

  public void setContentType(String pContentType) {
    fContentType = pContentType;
  }

  public void setCreationDate(Date pCreationDate) {
    fCreationDate = pCreationDate;
  }

  public void setDisplayName(String pDisplayName) {
    fDisplayName = pDisplayName;
  }

  public void setModifDate(Date pModifDate) {
    fModifDate = pModifDate;
  }

  /**
   * "/dav/docs/" donne "docs", "/dav/a.txt" donne "a.txt".
   */
  public void constructDisplayNameFromPath() {
    String vPath = getPath();
    if (vPath != null) {
      // With a trailing slash, the search for the previous slash starts before the last character.
      // "/dav/docs/" has length 10 and its previous slash is at 4, so substring(5, 9) gives
      // "docs". A path of "/" gives an empty name.
      if (vPath.endsWith("/")) fDisplayName = vPath.substring(vPath.lastIndexOf('/', vPath.length() - 2) + 1, vPath.length() - 1);
      else fDisplayName = vPath.substring(vPath.lastIndexOf('/') + 1);
    }
  }

  public void setUriInRoot(String pUri) {
    // Only the cached path is cleared. A display name already set or computed stays as it is.
    fPath = null;
    fUriInRoot = pUri;
  }

  public void setUrlRoot(String pUrlRoot) {
    fPath = null;
    fUrlRoot = pUrlRoot;
  }

  /**
   * TYPE_RESOURCE_COLLECTION pour un dossier, null pour un fichier.
   */
  public void setResourceType(String pResourceType) {
    fResourceType = pResourceType;
  }
}
