package com.velvevo.entitymap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Table des entités générales (nom -> texte de remplacement) utilisée par défaut par le parseur XML pour les
 * documents qui appellent des entités qu'ils ne déclarent pas (&amp;eacute; ...).
 * <p>
 * readMap lit des déclarations d'entités écrites comme dans une DTD (fichiers .ent) :
 * <code>&lt;!ENTITY eacute "&amp;#233;"&gt;</code>. Seules les entités générales internes sont retenues ; les
 * entités paramètres (<code>%</code>) et externes (SYSTEM / PUBLIC), les commentaires et les instructions de
 * traitement sont ignorés. Comme en XML, les appels de caractères (&amp;#NNN; &amp;#xHH;) de la valeur sont
 * remplacés à la lecture, et la première déclaration d'un nom l'emporte (y compris d'un fichier lu avant).
 */
public class GeneralEntitiesMap extends HashMap<String, String> {

  private static final long serialVersionUID = 1L;

  /**
   * Matches an XML declaration at the very start, after optional whitespace. For example
   * encoding="ISO-8859-1" gives group 1 "ISO-8859-1". A byte-order mark in front stops the match,
   * and UTF-8 is then used.
   */
  protected static final Pattern sEncodingDecl = Pattern.compile("^\\s*<\\?xml[^>]*?encoding\\s*=\\s*[\"']([A-Za-z0-9._\\-]+)[\"']");

  public GeneralEntitiesMap() {
  }

  /**
   * Ajoute les entités déclarées dans ce flux (qui est fermé en fin de lecture).
   */
  public void readMap(InputStream pStream) throws IOException {
    String vText;
    try {
      ByteArrayOutputStream vBytes = new ByteArrayOutputStream();
      byte[] vBuf = new byte[4096];
      for (int vRead = pStream.read(vBuf); vRead >= 0; vRead = pStream.read(vBuf)) vBytes.write(vBuf, 0, vRead);
      byte[] vData = vBytes.toByteArray();
      Charset vCharset = StandardCharsets.UTF_8;
      // Déclaration de texte <?xml ... encoding="..."?> éventuelle en tête.
      Matcher vMatcher = sEncodingDecl.matcher(new String(vData, 0, Math.min(vData.length, 200), StandardCharsets.ISO_8859_1));
      // An unknown or unsupported charset name throws an unchecked exception; the finally block
      // still closes the stream.
      if (vMatcher.find()) vCharset = Charset.forName(vMatcher.group(1));
      vText = new String(vData, vCharset);
    } finally {
      pStream.close();
    }
    // A leading BOM survives decoding as U+FEFF and is dropped here.
    if (vText.length() > 0 && vText.charAt(0) == '\uFEFF') vText = vText.substring(1);
    parseDecls(vText);
  }

  protected void parseDecls(String pText) {
    int vLen = pText.length();
    int vPos = 0;
    while (vPos < vLen) {
      int vLt = pText.indexOf('<', vPos);
      if (vLt < 0) break;
      if (pText.startsWith("<!--", vLt)) {
        int vEnd = pText.indexOf("-->", vLt + 4);
        vPos = vEnd < 0 ? vLen : vEnd + 3;
      } else if (pText.startsWith("<?", vLt)) {
        int vEnd = pText.indexOf("?>", vLt + 2);
        vPos = vEnd < 0 ? vLen : vEnd + 2;
      } else if (pText.startsWith("<!ENTITY", vLt) && vLt + 8 < vLen && Character.isWhitespace(pText.charAt(vLt + 8))) {
        vPos = parseEntityDecl(pText, vLt + 8);
      } else {
        // Autre déclaration (ELEMENT, ATTLIST...) : ignorée jusqu'à sa fin, en sautant les littéraux.
        vPos = skipDecl(pText, vLt + 1);
      }
    }
  }

  /** Lit une déclaration à partir du nom (ou du %) ; retourne la position après le '>'. */
  protected int parseEntityDecl(String pText, int pPos) {
    int vLen = pText.length();
    pPos = skipSpaces(pText, pPos);
    boolean vParam = false;
    if (pPos < vLen && pText.charAt(pPos) == '%') {
      vParam = true;
      pPos = skipSpaces(pText, pPos + 1);
    }
    int vStartName = pPos;
    while (pPos < vLen && !Character.isWhitespace(pText.charAt(pPos)) && pText.charAt(pPos) != '"' && pText.charAt(pPos) != '\''
        && pText.charAt(pPos) != '>') pPos++;
    String vName = pText.substring(vStartName, pPos);
    pPos = skipSpaces(pText, pPos);
    if (pPos < vLen && (pText.charAt(pPos) == '"' || pText.charAt(pPos) == '\'')) {
      char vQuote = pText.charAt(pPos);
      int vEnd = pText.indexOf(vQuote, pPos + 1);
      // An unterminated literal ends the whole parse.
      if (vEnd < 0) return vLen;
      // Parameter entities and empty names are read past but not stored.
      if (!vParam && vName.length() > 0 && !containsKey(vName)) put(vName, replaceCharRefs(pText.substring(pPos + 1, vEnd)));
      pPos = vEnd + 1;
    }
    // Entité externe (SYSTEM / PUBLIC) ou fin de la déclaration.
    return skipDecl(pText, pPos);
  }

  protected static int skipSpaces(String pText, int pPos) {
    while (pPos < pText.length() && Character.isWhitespace(pText.charAt(pPos))) pPos++;
    return pPos;
  }

  /** Avance jusqu'après le '>' fermant, en sautant les littéraux entre quotes. */
  protected static int skipDecl(String pText, int pPos) {
    int vLen = pText.length();
    while (pPos < vLen) {
      char vCh = pText.charAt(pPos);
      if (vCh == '>') return pPos + 1;
      if (vCh == '"' || vCh == '\'') {
        int vEnd = pText.indexOf(vCh, pPos + 1);
        if (vEnd < 0) return vLen;
        pPos = vEnd + 1;
      } else {
        pPos++;
      }
    }
    return vLen;
  }

  /** Remplace les appels de caractères &#NNN; et &#xHH; ; les appels d'entités restent tels quels. */
  protected static String replaceCharRefs(String pValue) {
    int vAmp = pValue.indexOf("&#");
    if (vAmp < 0) return pValue;
    StringBuilder vSb = new StringBuilder(pValue.length());
    int vPos = 0;
    while (vAmp >= 0) {
      // A reference with no ';' stops replacement, and the rest is copied unchanged.
      int vSemi = pValue.indexOf(';', vAmp);
      if (vSemi < 0) break;
      vSb.append(pValue, vPos, vAmp);
      String vRef = pValue.substring(vAmp + 2, vSemi);
      try {
        // For example "&#233;" and "&#xE9;" both give U+00E9. A number outside the code point
        // range makes appendCodePoint throw IllegalArgumentException, and a non-number makes
        // parseInt throw its subclass NumberFormatException.
        int vCode = (vRef.startsWith("x") || vRef.startsWith("X")) ? Integer.parseInt(vRef.substring(1), 16) : Integer.parseInt(vRef);
        vSb.appendCodePoint(vCode);
      } catch (IllegalArgumentException e) {
        // Appel mal formé : laissé tel quel.
        vSb.append(pValue, vAmp, vSemi + 1);
      }
      vPos = vSemi + 1;
      vAmp = pValue.indexOf("&#", vPos);
    }
    vSb.append(pValue, vPos, pValue.length());
    return vSb.toString();
  }
}
