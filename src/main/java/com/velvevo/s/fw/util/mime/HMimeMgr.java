package com.velvevo.s.fw.util.mime;

import java.util.ArrayList;

/**<p>
 * Cette classe regroupe l'ensemble des méthodes relatives au type Mime (HTTP) et à ses tables de correspondance.<br/>
 *</p>
 */
public class HMimeMgr {

  /**<p>
   * Objet de type HMimeMgr partagé. Les HMimeMgr n'ont pas de jeu de paramètres et sont donc équivalents.
   *</p>
   */
  protected static HMimeMgr     sDefaultMimeMgr             = new HMimeMgr();


  /**<p>
   * Remplit la table avec les correspondances extension/mime par défaut.<br/>
   *</p>
   */
  public static void hFillDefaultMap(HMimeMgr pMimeMgr) {
    // Entries are only appended, and every lookup scans from the last entry to the first, so for a
    // shared mime the later extension wins. For example, "text/html" gives "htm", "image/jpeg"
    // gives "jpg", "audio/x-mpeg" gives "mp3" and "text/xml" gives "xml".
    pMimeMgr.wAddEntryMap("avi", "video/x-msvideo", true, true);
    pMimeMgr.wAddEntryMap("bin", "application/octet-stream", true, true);
    pMimeMgr.wAddEntryMap("bmp", "image/bmp", true, true);
    pMimeMgr.wAddEntryMap("cer", "application/x-x509-ca-cert", true, true);
    pMimeMgr.wAddEntryMap("class", "application/java", true, true);
    pMimeMgr.wAddEntryMap("css", "text/css", true, true);
    pMimeMgr.wAddEntryMap("dcr", "application/x-director", true, true);
    pMimeMgr.wAddEntryMap("doc", "application/msword", true, true);
    pMimeMgr.wAddEntryMap("dtd", "text/plain", true, true);
    pMimeMgr.wAddEntryMap("dv", "video/x-dv", true, true);
    pMimeMgr.wAddEntryMap("dvi", "application/x-dvi", true, true);
    pMimeMgr.wAddEntryMap("eps", "application/postscript", true, true);
    pMimeMgr.wAddEntryMap("exe", "application/octet-stream", true, true);
    pMimeMgr.wAddEntryMap("gif", "image/gif", true, true);
    pMimeMgr.wAddEntryMap("htc", "text/x-component", true, true);
    pMimeMgr.wAddEntryMap("html", "text/html", true, true);
    pMimeMgr.wAddEntryMap("htm", "text/html", true, true);
    pMimeMgr.wAddEntryMap("jar", "application/java-archive", true, true);
    pMimeMgr.wAddEntryMap("java", "text/plain", true, true);
    pMimeMgr.wAddEntryMap("jnlp", "application/x-java-jnlp-file", true, true);

      // .jpeg et .jpg sont alias.
      pMimeMgr.wAddEntryMap("jpeg", "image/jpeg", true, true);
      pMimeMgr.wAddEntryMap("jpg", "image/jpeg", true, true);
      pMimeMgr.wAddEntryMap("ico", "image/x-icon", true, true);

    pMimeMgr.wAddEntryMap("js", "text/javascript", true, true);
    pMimeMgr.wAddEntryMap("latex", "application/x-latex", true, true);
    pMimeMgr.wAddEntryMap("mid", "audio/x-midi", true, true);
    pMimeMgr.wAddEntryMap("mov", "video/quicktime", true, true);
    pMimeMgr.wAddEntryMap("mp1", "audio/x-mpeg", true, true);
    pMimeMgr.wAddEntryMap("mp2", "audio/x-mpeg", true, true);
    pMimeMgr.wAddEntryMap("mp3", "audio/x-mpeg", true, true);
    pMimeMgr.wAddEntryMap("mpg", "video/mpeg", true, true);
    pMimeMgr.wAddEntryMap("mpeg", "video/mpeg", true, true);
    pMimeMgr.wAddEntryMap("mml", "text/mathml", true, true);
    pMimeMgr.wAddEntryMap("pdf", "application/pdf", true, true);
    pMimeMgr.wAddEntryMap("pic", "image/pict", true, true);
    pMimeMgr.wAddEntryMap("png", "image/png", true, true);
    pMimeMgr.wAddEntryMap("ppt", "application/vnd.ms-powerpoint", true, true);
    pMimeMgr.wAddEntryMap("ps", "application/postscript", true, true);
    pMimeMgr.wAddEntryMap("qt", "video/quicktime", true, true);
    pMimeMgr.wAddEntryMap("qti", "image/x-quicktime", true, true);
    pMimeMgr.wAddEntryMap("rm", "application/vnd.rn-realmedia", true, true);
    pMimeMgr.wAddEntryMap("rtf", "application/rtf", true, true);
    pMimeMgr.wAddEntryMap("snd", "audio/basic", true, true);
    pMimeMgr.wAddEntryMap("swf", "application/x-shockwave-flash", true, true);
    pMimeMgr.wAddEntryMap("tar", "application/x-tar", true, true);
    pMimeMgr.wAddEntryMap("tex", "application/x-tex", true, true);
    pMimeMgr.wAddEntryMap("txt", "text/plain", true, true);
    pMimeMgr.wAddEntryMap("xls", "application/vnd.ms-excel", true, true);
    pMimeMgr.wAddEntryMap("xsl", "text/xml", true, true);
    pMimeMgr.wAddEntryMap("xbl", "text/xml", true, true);
    pMimeMgr.wAddEntryMap("xul", "text/xml", true, true);
    pMimeMgr.wAddEntryMap("xml", "text/xml", true, true);
    pMimeMgr.wAddEntryMap("wav", "audio/x-wav", true, true);
    pMimeMgr.wAddEntryMap("svg", "image/svg+xml", true, true);
    pMimeMgr.wAddEntryMap("svgz", "image/svg+xml", true, true);
    pMimeMgr.wAddEntryMap("xhtml", "application/xhtml+xml", true, true);
    pMimeMgr.wAddEntryMap("zip", "application/zip", true, true);
    pMimeMgr.wAddEntryMap("odt", "application/vnd.oasis.opendocument.text", true, true);
    pMimeMgr.wAddEntryMap("ods", "application/vnd.oasis.opendocument.spreadsheet", true, true);
    pMimeMgr.wAddEntryMap("odp", "application/vnd.oasis.opendocument.presentation", true, true);
    pMimeMgr.wAddEntryMap("odg", "application/vnd.oasis.opendocument.graphics", true, true);
    pMimeMgr.wAddEntryMap("odf", "application/vnd.oasis.opendocument.formula", true, true);
    pMimeMgr.wAddEntryMap("wmf", "image/x-wmf", true, true);
    pMimeMgr.wAddEntryMap("svm", "image/x-svm", true, true);
  }

  /**<p>
   * Retourne un objet de type HMimeMgr partagé quel que soit le @pCdMimeMgr.<br/>
   * Les HMimeMgr n'ont pas de jeu de paramètres et sont donc équivalents.
   *</p>
   */
  public static HMimeMgr hGetMimeMgr(String pCdMimeMgr) {
    // The argument is ignored. Every caller shares one instance, so entries added through
    // wAddEntryMap are seen by all.
    return sDefaultMimeMgr;
  }

  static {
    // Static initializers run in textual order, so this block must stay below the sDefaultMimeMgr
    // declaration or it would be handed null.
    hFillDefaultMap(sDefaultMimeMgr);
  }


  /**<p>
   * ArrayList des extensions.
   *</p>
   */
  protected ArrayList           fExt                        = new ArrayList();

  /**<p>
   * ArrayList des mimes.
   *</p>
   */
  protected ArrayList           fMime                       = new ArrayList();

  /**<p>
   * Constructeur.<br/>
   *</p>
   */
  public HMimeMgr() {
    super();
  }


  //------------------------------------------------------------------------------------
  //
  //                                  Entêtes HTTP
  //
  //------------------------------------------------------------------------------------


  /**<p>
   * Retourne l'attribut charset à partir de l'entête Content-Type d'un fichier.<br/>
   * Retourne null si le content type est null, n'a pas d'attribut charset ou si sa valeur est vide.<br/>
   *</p>
   */
  public static String hGetCharsetFromContentType(String pContentType) {
    if (pContentType != null) {
      int vIdx = -1;
      // The "charset=" key is matched case-sensitively, so "Charset=utf-8" yields null. The value
      // comparisons below ignore case.
      vIdx = pContentType.indexOf("charset=");
      if (vIdx >= 0) {
        vIdx += 8;
        // Only the start of the value is compared, and the canonical lowercase name is returned.
        // For example, "charset=UTF-8;x" gives "utf-8".
        if(pContentType.regionMatches(true, vIdx, "iso-8859-1", 0, 10)) {
          return "iso-8859-1";
        }
        else if(pContentType.regionMatches(true, vIdx, "utf-8", 0, 5)) {
          return "utf-8";
        }
        else if(pContentType.length()==vIdx) {
          return null;
        }
        else {
          // recherche la fin. Le premier espace ou ';' le cas échéant
          int vIdxEnd = pContentType.indexOf(" ", vIdx);
          int vIdxSemi = pContentType.indexOf(";", vIdx);
          if (vIdxEnd<0 || (vIdxSemi>=0 && vIdxSemi<vIdxEnd)) {
            vIdxEnd = vIdxSemi;
          }
          if (vIdxEnd<0) {
            return pContentType.substring(vIdx);
          }
          else {
            return pContentType.substring(vIdx, vIdxEnd);
          }
        }
      }
    }
    return null;
  }


  /**<p>
   * Retourne la première partie (type mime) de l'entête Content-Type d'un fichier.<br/>
   * C'est à dire tout à gauche du premier ';' de @pContentType. [ex : "text/html; charset=iso8859-1" ==> "text/html"].<br/>
   * [ex : "text/html ==> "text/html"].<br/>
   * Retourne null si pContentType est null (undef).<br/>
   *</p>
   */
  public static String hGetMimeFromContentType(String pContentType) {
    if (pContentType != null) {
      int vIdx = -1;
      // The text before ';' is returned untrimmed, so "text/html ; charset=x" gives "text/html "
      // with a trailing space.
      vIdx = pContentType.indexOf(";");
      if (vIdx >= 0) {
        return pContentType.substring(0, vIdx);
      }
    }
    return pContentType;
  }


  //------------------------------------------------------------------------------------
  //
  //                                  Extensions
  //
  //------------------------------------------------------------------------------------


  /**<p>
   * Retourne l'extension du fichier avec le préfixe "." à partir de @pUrl.<br/>
   * Retourne null si @pUrl == null.<br/>
   *</p>
   */
  public static String hGetExtFromUrl(String pUrl) {
    if (pUrl != null) {
      // 46 is the code of '.'. The returned extension keeps the dot, so "a/b.html" gives ".html",
      // and "file." gives ".", which matches no entry.
      int vIdx = pUrl.lastIndexOf(46);
      if (vIdx >= 0) {
        // un '/' en aval interdit l'extension
        int vSlash = pUrl.indexOf('/', vIdx + 1);
        if (vSlash < 0) {
          return pUrl.substring(vIdx);
        }
      }
    }
    return null;
  }


  /**<p>
   * Retourne une extension à partir d'un mime contenu dans un Content-Type. Retourne null si l'extension n'est pas dans la table.<br/>
   * Recherche de la dernière correspondance ajoutée vers la première.<br/>
   *</p>
   */
  public String hGetExtFromContentType(String pContentType) {
    // Découpage du Content-Type éventuel
    String vMimeType = hGetMimeFromContentType(pContentType);
    String vMime;
    // The cut mime is compared without trimming. When the content type is null, equalsIgnoreCase
    // is false on every entry and the result is null.
    for (int i = fMime.size()-1; i >= 0; i--) {
      vMime = (String) fMime.get(i);
      if (vMime.equalsIgnoreCase(vMimeType)) {
        return (String) fExt.get(i);
      }
    }
    return null;
  }


  /**<p>
   * Retourne une extension à partir d'un type mime. Retourne null si l'extension n'est pas dans la table.<br/>
   * Recherche de la dernière correspondance ajoutée vers la première.<br/>
   *</p>
   */
  public String hGetExtFromMime(String pContentType) {
    if (pContentType != null) {
      // Suppression des espaces en début et fin
      String vMimeType = pContentType.trim();
      String vMime;
      for (int i = fMime.size()-1; i >= 0; i--) {
        vMime = (String) fMime.get(i);
        if (vMime.equalsIgnoreCase(vMimeType)) {
          return (String) fExt.get(i);
        }
      }
    }
    return null;
  }


  /**<p>
   * Retourne un mime à partir d'une extension. Retourne null si le mime n'est pas dans la table.<br/>
   * Recherche de la dernière correspondance ajoutée vers la première.<br/>
   * Si pExt commence par une "." elle est ignorée.<br/>
   * [ex : ".html" => "text/html", ".mp3" => "audio/x-mpeg", "html" => "text/html", "mp3" => "audio/x-mpeg"].<br/>
   * [ex : ".mmp3" => null]<br/>
   *</p>
   */
  public String hGetMimeFromExt(String pExt) {
    if (pExt == null || pExt.length()==0) return null;
    int vOffset = 0;
    int vLenExt = pExt.length();
    // Only one leading dot is skipped. The comparison below is case-sensitive, so ".HTML" finds
    // nothing.
    if (pExt.charAt(0) == '.') {
      vOffset = 1;
      vLenExt--;
    }

    String vExt;
    for (int i = fExt.size()-1; i >= 0; i--) {
      vExt = (String) fExt.get(i);
      // The length test stops prefix matches. Without it, ".mp3x" would match "mp3", because
      // regionMatches only compares vExt.length() characters.
      if (vLenExt == vExt.length()
          && vExt.regionMatches(0, pExt, vOffset, vExt.length())) {
        return (String) fMime.get(i);
      }
    }
    return null;
  }


  /**<p>
   * Retourne un mime à partir d'une url. Retourne null si le mime n'est pas dans la table.<br/>
   * [ex : "toto.html" => "text/html", "toto.machin.html" => "text/html"].<br/>
   * [ex : "toto.mmp3" => null, "machin" => null].<br/>
   *</p>
   */
  public String hGetMimeFromUrl(String pUrl) {
    // A null url, or one with no extension, flows through as null and yields null.
    return hGetMimeFromExt(hGetExtFromUrl(pUrl));
  }


  //------------------------------------------------------------------------------------
  //
  //                               ContentType
  //
  //------------------------------------------------------------------------------------


  /**<p>
   * Construit un ContentType à partir d'un mimeType et d'un Charset.<br/>
   * Si @pCharset est null le résultat est @pMime.<br/>
   * Si @pCharset est vide (length=0) le résultat est @pMime.<br/>
   * [ex : ("mime", "charset") ==> "mime; charset=charset"].<br/>
   *</p>
   */
  public static String hBuildContentType(String pMime, String pCharset) {
    // An empty charset leaves no dangling parameter. For example, ("text/html", "") gives
    // "text/html", and ("text/html", "utf-8") gives "text/html; charset=utf-8".
    if (pCharset == null || pCharset.length() == 0) {
      return pMime;
    }
    else return pMime + "; charset=" + pCharset;
  }


  //------------------------------------------------------------------------------------
  //
  //                                   Création
  //
  //------------------------------------------------------------------------------------


  /**<p>
   * Ajoute une correspondance extension/mime.<br/>
   * Aucun test ou filtre n'est appliqué.<br/>
   * Les recherches donnent la priorité à la dernière correspondance ajoutée.<br/>
   * Synchronise !<br/>
   *</p>
   */
  public synchronized void wAddEntryMap(String pExt, String pMime, boolean pIsDefaultExt, boolean pIsDefaultMime) {
    // Both lists grow together, so index i pairs extension i with mime i, and every lookup relies
    // on that pairing. Duplicates are kept, and the newest one shadows the older ones.
    fExt.add(pExt);
    fMime.add(pMime);
  }

}
