package eu.velvevo.commons.mime;

import java.util.ArrayList;

/**
 * Extensions and MIME types live in two parallel lists where index i pairs fExt[i] with fMime[i].
 * Every lookup scans from the end, so the pair placed last wins among equal keys.
 */
public class MimeMgr {
  
  /** {@link MimeMgr} accessible statiquement dans le cas fréquent où une instance siffit.<BR>
   * Celle-ci contient les entrées par défaut, voir {@link #addDefaultEntries()}*/
  public static MimeMgr getDefaultMimeMgr() {
    return sDefaultMimeMgr;
  }
  
  /** Recherche dans un content-type (valeur du header Content-Type), l'éventuel chaine "charset=" qui permet de trouver l'éventuel charset de pages html, xhtml, etc.
   * <ul>
   * <li><code>text/html; charset=iso-8859-1</code>
   * <li><code>text/html; charset=utf-8</code>
   * </ul>
   * @param pContentType	valeur du headeur HTTP Content-Type. Ex : <nobr><code>text/html; charset=iso-8859-1</code></nobr>
   * @return 															le charset trouvé ou <code>null</code>
   */
  public static String extractCharsetFromContentType(String pContentType){
    if(pContentType != null){
      int vIdx = -1;
      // The key is matched case-sensitively, so "Charset=" yields null.
      vIdx = pContentType.indexOf("charset=");
      if(vIdx >= 0){
        // le charset est présent
        vIdx += 8;
        // on recherche un charset standard utf-8 ou iso-8859-1
        if(pContentType.regionMatches(true, vIdx, "utf-8", 0, 5)) return "utf-8";
        if(pContentType.regionMatches(true, vIdx, "iso-8859-1", 0, 10)) return "iso-8859-1";
        // on recherche un charset quelqu'il soit
        if(pContentType.length() == vIdx) return null; // la chaine reçue a un charset qui se termine "charset="
        // The value ends at the first space or ';', whichever comes first, so "charset=x-foo ;" gives "x-foo".
        // With neither, the rest of the string is the value.
        int vIdxEnd = pContentType.indexOf(" ", vIdx);	// pas conforme, mais on tolere les charset sans ;
        int vIdxSemi = pContentType.indexOf(";", vIdx);
        if(vIdxEnd < 0 || (vIdxSemi >= 0 && vIdxSemi < vIdxEnd)) vIdxEnd = vIdxSemi;
        if(vIdxEnd < 0) return pContentType.substring(vIdx);
        else return pContentType.substring(vIdx, vIdxEnd);
      }
    }
    return null;
  }

  /** Retire du content-type (valeur du header Content-Type) les éventuelles informations complémentaires
   * à la définition du MIME-type.
   * <BR>ex : application/xhtml+xml; charset=iso-8859-1 => application/xhtml+xml
   * @param pContentType
   * @return 															le mime trouvé ou <code>null</code>
   */
  public static String extractMimeFromContentType(String pContentType){
    if(pContentType != null){
      int vIdx = -1;
      vIdx = pContentType.indexOf(";");
      // Everything before the first ';' is returned untrimmed, so "text/html ; charset=utf-8"
      // gives "text/html " with its trailing space.
      if(vIdx >= 0) return pContentType.substring(0, vIdx);
    }
    // Without a ';' the input comes back unchanged, and null stays null.
    return pContentType;
  }
  
  /** Recherche une suite de caractères entre la fin de l'URL et le dernier point <code>.</code><BR>
   * Example d'URL : <code>http://host.example/path/date_1/car.jpg</code><BR>
   * dans ce cas on retrouve : <code>.jpg</code><BR>
   * autre example : <code>http://host.example/path/date_1/car.JPG</code><BR>
   * dans ce cas on retrouve : <code>.JPG</code>
   * @param pUrl
   * @return l'éventuelle extension trouvée<br>ou <nobr>null</nobr> dans le cas contraire.
   */
  public static String extractLastExtFromUrl(String pUrl){
    if(pUrl != null){
      // Dots are searched only before the query string, so "a/car.jpg?v=1.2" gives ".jpg". Without
      // a '?' the whole string is searched.
      int vIdxQs = pUrl.indexOf('?');
      if(vIdxQs < 0) vIdxQs = pUrl.length();
      // recherche du premier '.' en partant de la fin de la chaine
      int vIdx = pUrl.lastIndexOf('.', vIdxQs);
      if(vIdx >= 0){
        // vérifier qu'il n'y a pas de '/' derrière
        int vSlash = pUrl.indexOf('/', vIdx + 1);
        // The query string is excluded. For "file." the result is "." alone.
        if(vSlash < 0) return pUrl.substring(vIdx, vIdxQs);
      }
    }
    return null;
  }
  
  /** Même chose que {@link #extractLastExtFromUrl}, mais sansn conserver le '.'
   */
  public static String extractLastExtFromUrlNoPoint(String pUrl){
    if(pUrl != null){
      int vIdxQs = pUrl.indexOf('?');
      if(vIdxQs<0) vIdxQs = pUrl.length();
      // recherche du premier '.' en partant de la fin de la chaine
      int vIdx = pUrl.lastIndexOf('.', vIdxQs);
      if(vIdx >= 0) {
        // vérifier qu'il n'y a pas de '/' derrière
        int vSlash = pUrl.indexOf('/', vIdx+1);
        // Same rules as extractLastExtFromUrl, but "file." gives an empty string here.
        if(vSlash<0) return pUrl.substring(vIdx + 1, vIdxQs);
      }      
    }
    return null;
  }

  /** Construit un content-type soit avec juste le mime, soit avec le mime et le charset<BR>
   * ex : application/xml<BR>
   *      application/xml; charset=utf-8
   * @param pMime 			mime type dont il faut construire le content-type
   * @param pCharset		eventuel charset à associer au mime, ou <code>null</code> (autrement, dans le cas où {@linkplain String#length() pCharset.lentgh()} == 0, aucun charset n'est ajouté) 
   */
  public static String buildContentType(String pMime, String pCharset){
    // An empty charset is treated like null, so no "; charset=" suffix is added.
    if((pCharset == null) || (pCharset.length() == 0)) return pMime;
    else return pMime + "; charset=" + pCharset;
  }

  /** Gestionnaire par défaut */
  protected static MimeMgr sDefaultMimeMgr = new MimeMgr().addDefaultEntries();
  /** Liste des extensions */
  protected ArrayList<String> fExt = new ArrayList<>();
  /** Liste des mime */
  protected ArrayList<String> fMime = new ArrayList<>();

  /** Recherche le type mime pour l'application renseignée dans le header Content-Type d'une reponse html.<BR>
   * contentType :
   * <ul>
   * <li><code>text/html; charset=iso-8859-1</code>
   * <li><code>text/html; charset=utf-8</code>
   * </ul>
   * @param pContentType le contentType décrivant le type de la page que l'on veut enregistrer...
   * @return dernière extension reconnue ou <code>null</code> dans le cas contraire
   */
  public String searchExtFromContentType(String pContentType){
    // The MIME part is not trimmed, and a null content type matches nothing and gives null. The
    // backward scan makes "text/html" give "htm", because htm was added after html.
    String vMimeType = extractMimeFromContentType(pContentType);
    
    // Parcours de la table à l'envers, pour rechercher d'abord dans les plus adaptées !!!
    for(int i = fMime.size()-1; i >= 0; i--) {
      String vMime = fMime.get(i);
      if(vMime.equalsIgnoreCase(vMimeType)) return fExt.get(i);
    }
    return null;
  }

  /** Recherche l'extension associée au MIME type.<BR>
   * Il sagit du même comportement que {@link #searchExtFromContentType(String)} sans se baser sur un content-type complet.<BR>
   * Ainsi, il ne convient pas que cette méthode intègre le charset.<BR>
   * @param pMimeType un type MIME (ainsi <code>text/html; charset="utf-8"</code> ne convient pas).
   * @return l'extension la plus adaptée à ce MIME, ou <code>null</code> dans le cas contraire
   */
  public String searchExtFromMime(String pMimeType){
    // Unlike searchExtFromContentType, the value is trimmed first. "text/plain" gives "txt",
    // because the non-default "dtd" and "java" pairs sit before it.
    if(pMimeType != null){
      // traiter le mimetype pour s'assurer qu'il n'ya pas d'espace avant et après
      String vMimeType = pMimeType.trim();
      
      // Parcours de la table à l'envers, pour rechercher d'abord dans les plus récentes...
      for(int i = fMime.size()-1; i >= 0; i--) {
        String vMime = fMime.get(i);
        if(vMime.equalsIgnoreCase(vMimeType)) return fExt.get(i);
      }
    }
    return null;
  }

  /** Cherche le type MIME à partir de l'extension, sans tenir compte de la casse.
   * @param pExt l'extension (avec un '.' ou sans)
   * @return le type MIME associé
   */
  public String searchMimeFromExt(String pExt){
    // Null or empty gives null. A single leading dot is skipped by offset, so ".JPG" and "jpg"
    // both give "image/jpeg". "." alone leaves length 0 and matches nothing.
    if(pExt != null && pExt.length() != 0){
      int vOffset = 0;
      int vLenExt = pExt.length();
      // pourrait aussi traiter le cas des noms de fichiers : recherche du dernier point
      if(pExt.charAt(0) == '.') {
        vOffset = 1;
        vLenExt--;
      }
      // Parcours de la table à l'envers, pour rechercher d'abord dans les plus récentes...
      for(int i = fExt.size()-1; i >= 0; i--) {
        // Lengths are compared first because regionMatches only covers vExt's length; without that
        // check, "jpgx" would match "jpg".
        String vExt = fExt.get(i);
        // s'assurer que les extensions on bien la même taille et attention ne pas se tromper en faisant la comparaison !!!
        if(vLenExt == vExt.length() && (vExt.regionMatches(true, 0, pExt, vOffset, vExt.length()))) return fMime.get(i);
      }
    }
    return null;
  }
  
  /** Cherche le type MIME à partir de la fin d'une URL (de la dernière extension).
   * @param pUrl une url
   * @return le type MIME associé ou <code>null</code> si aucune extension ne peut être trouvée ou que cette extension n'est paas reconnue
   */  
  public String searchMimeFromUrl(String pUrl) {
    // A URL without a usable extension passes null on, and that gives null.
    return searchMimeFromExt(extractLastExtFromUrl(pUrl));
  }

  /** Ajout des propriétés Mime pour une extension<br>
   *     Une extension peut avoir plusieurs Mimes.<br>
   *     Une association non par défaut est insérée avant la première entrée de même extension ou de même mime,
   *     afin que la recherche (faite à l'envers) trouve d'abord l'association par défaut.
   * @param pExt
   * @param pMime
   * @param pIsDefaultAssociation <code>true</code> si l'association est celle par défaut, <code>false</code> autrement (extension seulement possible : .dtd)
   */
  public void addEntry(String pExt, String pMime, boolean pIsDefaultAssociation){
    // A non-default pair goes before the first entry sharing its extension or its MIME type, so
    // the backward scans reach any default pair first. With no such entry it is appended. For
    // example, "xbl" goes before "xsl", then "xul" before "xbl", all ahead of "xml".
    if(!pIsDefaultAssociation){
      // recherche l'extension afin d'y accrocher le mime en conséquence...
      int vOffset = fExt.size();
      for(int i = 0; i < fExt.size(); i++){
        String vExt = fExt.get(i);
        if (vExt.equalsIgnoreCase(pExt)){
          vOffset = i;
          break;
        }
        String vMime = fMime.get(i);
        if (vMime.equalsIgnoreCase(pMime)){
          vOffset = i;
          break;
        }
      }
      // Inserting at the same index in both lists keeps the pairs aligned.
      fExt.add(vOffset,pExt);
      fMime.add(vOffset,pMime);
    }else {
      // rajoute simplement l'extension accompagné du mime en fin de liste
      fExt.add(pExt);
      fMime.add(pMime);
    }
  }

  /** Remplissage standard...<br>
   *     La dernière extension associé à un Mime caractérise le canonique.
   * @return le gestionnaire de mimes initialisé avec les associations mime/extensions par défaut
   */
  public MimeMgr addDefaultEntries(){
    // Order matters. For a MIME type shared by several defaults, searchExtFromMime returns the
    // last one added: "htm" over "html", "jpg" over "jpeg", "mpeg" over "mpg", "exe" over "bin".
    addEntry("avi","video/x-msvideo", true);
    addEntry("bin","application/octet-stream", true);
    addEntry("bmp","image/bmp", true);
    addEntry("cer","application/x-x509-ca-cert",true);
    addEntry("class","application/java",true);
    addEntry("css","text/css",true);
    addEntry("dcr","application/x-director", true);			// Adobe Shockwave File...
    addEntry("doc","application/msword", true);
    addEntry("docx","application/vnd.openxmlformats-officedocument.wordprocessingml.document", true);
    addEntry("dtd","text/plain",false);
    addEntry("dv","video/x-dv", true);
    addEntry("dvi","application/x-dvi", true);
    addEntry("eps","application/postscript", true);
    addEntry("exe","application/octet-stream", true);
    addEntry("flv","video/x-flv", true);
    addEntry("gif","image/gif", true);
    addEntry("htc","text/x-component",true);
    addEntry("html","text/html", true);
    addEntry("htm","text/html",true);
    addEntry("jar","application/java-archive",true);
    addEntry("java","text/plain",false);
    addEntry("jnlp","application/x-java-jnlp-file",true);
    addEntry("jpeg","image/jpeg", true);
    addEntry("jpg","image/jpeg", true);
    addEntry("ico","image/x-icon", true);
    addEntry("js","text/javascript", true);
    addEntry("json","application/json", true);
    addEntry("latex","application/x-latex", true);
    addEntry("mid","audio/x-midi", true);
    addEntry("mkv","video/x-matroska", true);
    addEntry("mov","video/quicktime", true);
    addEntry("m4a","audio/mp4a-latm", true);
    addEntry("mp3","audio/mpeg",true);
    addEntry("mp4","video/mp4", true);
    addEntry("mpg","video/mpeg", true);
    addEntry("mpeg","video/mpeg", true);
    addEntry("mml","text/mathml",true);
    addEntry("odt","application/vnd.oasis.opendocument.text", true);
    addEntry("ods","application/vnd.oasis.opendocument.spreadsheet", true);
    addEntry("odp","application/vnd.oasis.opendocument.presentation", true);
    addEntry("odg","application/vnd.oasis.opendocument.graphics", true);
    addEntry("odf","application/vnd.oasis.opendocument.formula", true);
    addEntry("oga","audio/ogg", true);
    addEntry("ogg","application/ogg", true);
    addEntry("ogv","video/ogg", true);
    addEntry("pdf","application/pdf", true);
    addEntry("pic","image/pict",true);
    addEntry("png","image/png", true);
    addEntry("pps","application/vnd.ms-powerpoint", false);
    addEntry("ppsx","application/vnd.openxmlformats-officedocument.presentationml.slideshow", true);
    addEntry("ppt","application/vnd.ms-powerpoint", true);
    addEntry("pptx","application/vnd.openxmlformats-officedocument.presentationml.presentation", true);
    addEntry("ps","application/postscript", true);
    addEntry("qt","video/quicktime", true);
    addEntry("qti","image/x-quicktime", true);
    addEntry("rm","application/vnd.rn-realmedia",true);
    addEntry("rtf","application/rtf",true);
    addEntry("sldx","application/vnd.openxmlformats-officedocument.presentationml.slide", true);
    addEntry("snd","audio/basic",true);
    addEntry("svg","image/svg+xml",true);
    addEntry("svgz","image/svg+xml",false);
    addEntry("svm","image/x-svm",true);
    addEntry("swf","application/x-shockwave-flash", true);
    addEntry("tar","application/x-tar", true);
    addEntry("tex","application/x-tex", true);
    addEntry("txt","text/plain", true);
    addEntry("wav","audio/x-wav", true);
    addEntry("webm","video/webm", true);
    addEntry("wmf","image/x-wmf", true);
    addEntry("xhtml","application/xhtml+xml", true);
    addEntry("xls","application/vnd.ms-excel", true);
    addEntry("xlsx","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", true);
    addEntry("xpi","application/x-xpinstall", true);
    addEntry("xsl","text/xml", false);
    addEntry("xbl","text/xml", false);
    addEntry("xul","text/xml", false);	// XUL Mozilla
    addEntry("xml","text/xml", true);
    addEntry("zip","application/zip", true);
    return this;
  }
}
