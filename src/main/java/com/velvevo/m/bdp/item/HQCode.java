package com.velvevo.m.bdp.item;

/**
 * Code qualifié d'un item : l'espace (uri du dossier) et le code (nom de l'item dans cet espace).
 * <p>L'uri d'un item est l'espace suivi de '/' et du code, ex : espace "/a/b" et code "c.xml" donnent "/a/b/c.xml".
 */
public class HQCode {

  /** Uri valide. */
  public static final int VALID = 0;
  /** Uri nulle ou vide. */
  public static final int ERR_EMPTY = 1;
  /** Uri ne commençant pas par '/'. */
  public static final int ERR_NOT_ABSOLUTE = 2;
  /** Segment vide ("//" ou '/' final), ou segment "." / "..". */
  public static final int ERR_BAD_SEGMENT = 3;
  /** Caractère interdit dans un segment. */
  public static final int ERR_BAD_CHAR = 4;
  /** Le dernier segment n'est pas un nom d'item (pas d'extension). */
  public static final int ERR_NOT_ITEM_NAME = 5;

  protected String fSpace;

  protected String fCode;

  public HQCode(String pSpace, String pCode) {
    fSpace = pSpace;
    fCode = pCode;
  }

  public String hGetSpace() {
    return fSpace;
  }

  public String hGetCode() {
    return fCode;
  }

  public String getUri() {
    return hGetUri(fSpace, fCode);
  }

  @Override
  public String toString() {
    return getUri();
  }

  /**
   * Construit l'uri d'un item. Un espace null ou vide désigne la racine du workspace ; un espace sans '/' initial
   * en reçoit un.
   */
  public static String hGetUri(String pSpace, String pCode) {
    StringBuilder vSb = new StringBuilder((pSpace != null ? pSpace.length() : 0) + (pCode != null ? pCode.length() : 0) + 2);
    if (pSpace != null && pSpace.length() > 0) {
      if (pSpace.charAt(0) != '/') vSb.append('/');
      vSb.append(pSpace);
      // The space's trailing '/' is dropped to avoid "//": "/a/b/" and "c.xml" give "/a/b/c.xml",
      // and a null space gives "/c.xml".
      if (pSpace.charAt(pSpace.length() - 1) == '/') vSb.setLength(vSb.length() - 1);
    }
    vSb.append('/');
    // A null code gives the space followed by '/', for example "/a/".
    if (pCode != null) vSb.append(pCode);
    return vSb.toString();
  }

  /**
   * Le code d'un item : le dernier segment de son uri. Ex : "/a/b/c.xml" donne "c.xml".
   */
  public static String hGetCodeFromUri(String pUri) {
    if (pUri == null) return null;
    int vEnd = pUri.length();
    // A trailing '/' is skipped, so "/a/b/" gives "b". A uri without '/' is returned whole.
    if (vEnd > 0 && pUri.charAt(vEnd - 1) == '/') vEnd--;
    return pUri.substring(pUri.lastIndexOf('/', vEnd - 1) + 1, vEnd);
  }

  /**
   * L'espace d'un item : son uri sans le dernier segment. Ex : "/a/b/c.xml" donne "/a/b", "/c.xml" donne "".
   */
  public static String hGetSpaceFromUri(String pUri) {
    if (pUri == null) return null;
    int vIdx = pUri.lastIndexOf('/');
    // No '/', or only a leading one, gives "", the root. Unlike hGetCodeFromUri, a trailing '/' is
    // not skipped: "/a/b/" gives "/a/b".
    return vIdx <= 0 ? "" : pUri.substring(0, vIdx);
  }

  /**
   * Contrôle la forme d'une uri d'item.
   * 
   * @param pCheckItemName si true, le dernier segment doit être un nom d'item (porter une extension).
   * @return VALID (0) si l'uri est valide, sinon le code de l'erreur (ERR_*).
   */
  public static int hValidUriItem(String pUri, boolean pCheckItemName) {
    if (pUri == null || pUri.length() == 0) return ERR_EMPTY;
    if (pUri.charAt(0) != '/') return ERR_NOT_ABSOLUTE;
    int vLen = pUri.length();
    int vStart = 1;
    // The <= bound also checks the segment after the last '/'. A trailing '/' or a lone "/" gives
    // an empty segment and so ERR_BAD_SEGMENT.
    while (vStart <= vLen) {
      int vEnd = pUri.indexOf('/', vStart);
      if (vEnd < 0) vEnd = vLen;
      if (vEnd == vStart) return ERR_BAD_SEGMENT;
      // Rejects only "." and ".."; ".a" and "..." pass.
      if (vEnd - vStart <= 2 && (pUri.startsWith(".", vStart) && (vEnd - vStart == 1 || pUri.charAt(vStart + 1) == '.'))) return ERR_BAD_SEGMENT;
      for (int i = vStart; i < vEnd; i++) {
        char vCh = pUri.charAt(i);
        if (vCh < 0x20 || vCh == '\\' || vCh == ':' || vCh == '*' || vCh == '?' || vCh == '"' || vCh == '<' || vCh == '>' || vCh == '|') return ERR_BAD_CHAR;
      }
      if (vEnd == vLen && pCheckItemName) {
        int vDot = pUri.lastIndexOf('.', vEnd - 1);
        // The last dot must come after the first character and before the last. "c.xml" passes;
        // ".xml", "c." and a name with no dot fail, even if an earlier segment has a dot.
        if (vDot <= vStart || vDot == vEnd - 1) return ERR_NOT_ITEM_NAME;
      }
      vStart = vEnd + 1;
    }
    return VALID;
  }
}
