/*
 * Splits a URL at its first '?' into a path part and a query parsed by HParamsQueryString,
 * compares URLs by both parts, and supplies static helpers for path normalisation and two encoding
 * schemes. Percent-encoding goes through xEncode with one of two safe-character BitSets, and
 * decodeURI reverses it with hand-written UTF-8 and ISO-8859-1 paths. encodeUrl2 and decodeUrl2
 * form a second scheme that maps '/', ':' and '@' to single marks, escapes punctuation with an
 * apostrophe and writes other bytes as '*' plus two hex digits. Both decoders turn hex pairs into
 * bytes with decodeExa. The static BitSets and the UTF-8 Charset are built once at class load and
 * only read afterwards.
 */
package com.velvevo.s.fw.utils;

import eu.velvevo.commons.util.lang.TunneledException;

import java.io.CharArrayWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.BitSet;

/**
 * <p> Cette classe permet de manipuler facilement une Url : s&eacute;paration entre la partie relative et les param&egrave;tres. </p>
 * <p> Elle contient en plus l'ensemble des m&eacute;thodes d'encodage et de d&eacute;codage sp&eacute;cifiques &agrave; L'UTF8, associ&eacute;es aux optimisations Scenari. </p>
 *
 */
public class HUrl {

  /**
   * URI Encoding ISO-8859-1.
   */
  public static final String URLENCODING_ISO88591 = "iso-8859-1";

  /**
   * URI Encoding UTF8.
   */
  public static final String URLENCODING_UTF8 = "utf-8";

  /**
   * Part before the first '?', or the whole input when there is none; hInit turns a null input
   * into "", so after any hInit call it is non-null.
   */
  protected String fUrl = null;

  /**
   * Assigned only by hInit, and only when a query is present: by the one-argument form when the
   * input contains '?', and by the two-argument form when pParams is non-empty. Otherwise it keeps
   * its previous value, which is null on a new instance, so every accessor below checks it before
   * delegating.
   */
  protected HParamsQueryString fParams = null;

  /**
   * Leaves both fields null until hInit is called.
   */
  public HUrl() {
  }

  public HUrl(String pUrlAvecParams) throws Exception {
    hInit(pUrlAvecParams);
  }

  @Override
  public boolean equals(Object pObject) {
    // Two URLs are equal when both their path parts and their parsed queries are equal, and on
    // each side null matches only null.
    if (pObject != null && pObject instanceof HUrl) {
      HUrl vObj = (HUrl) pObject;
      if (fUrl != null) {
        if (!fUrl.equals(vObj.fUrl)) {
          return false;
        }
      }
      else if (vObj.fUrl != null) {
        return false;
      }
      // The path parts already match here, so the result depends on the queries alone.
      if (fParams != null) {
        return fParams.equals(vObj.fParams);
      }
      else if (vObj.fParams != null) {
        return false;
      }
      else {
        return true;
      }
    }
    return false;
  }

  /**
   * Nombre de param&egrave;tres de l'URL.
   * @return 0 si l'URL n'a pas de param&egrave;tres
   */
  public int hCountParams() {
    return (fParams != null) ? fParams.hCountParams() : 0;
  }

  // Retourne les noms des paramètres
  public HParamsQueryString.ParamsIterator hGetParamNames() {
    // Returns null rather than an empty iterator when there is no query, so callers must check the
    // result.
    return (fParams != null) ? fParams.hGetParamNames() : null;
  }

  public String hGetUrlWithoutParams() {
    return fUrl;
  }

  public String hGetValue(String pKey) {
    return (fParams != null) ? fParams.hGetValue(pKey) : null;
  }

  public String[] hGetValues(String pKey) {
    return (fParams != null) ? fParams.hGetValues(pKey) : null;
  }

  public void hInit(String pUrlAvecParams) throws Exception {
    if (pUrlAvecParams != null) {
      // Only the first '?' splits the input: for "a?b?c" the path is "a" and "b?c" goes to the
      // query parser.
      int vOffs = pUrlAvecParams.indexOf('?');
      if (vOffs >= 0) {
        fUrl = pUrlAvecParams.substring(0, vOffs);
        // The prefix just taken has length vOffs, so this test holds whenever a '?' was found, and
        // a query object is built even for "page?", whose query string is empty.
        if (vOffs < fUrl.length() + 1) {
          fParams = new HParamsQueryString();
          fParams.hInit(pUrlAvecParams.substring(vOffs + 1));
        }
      }
      else {
        fUrl = pUrlAvecParams;
      }
    }
    else {
      // A null input yields an empty path and leaves the query untouched.
      fUrl = "";
    }
  }

  public void hInit(String pUrlSansParams, String pParams) throws Exception {
    if (pUrlSansParams == null) {
      fUrl = "";
    }
    else {
      fUrl = pUrlSansParams;
    }
    // An empty parameter string creates no query object, so hCountParams then returns 0 and
    // hGetParamNames returns null.
    if (pParams != null && !pParams.equals("")) {
      fParams = new HParamsQueryString();
      fParams.hInit(pParams);
    }
  }

  /**
   * Permet de normaliser un chemin relatif (position à partir de la racine du domaine).<br>
   * Par exemple:<br>
   * ./sousdossier/fichier => /sousdossier/fichier<br>
   * /dossier/../otherdossier/fichier => /otherdossier/fichier
   * @param pPath chemin relatif à normaliser
   * @return chemin relatif normalisé
   */
  public static String hNormalize(String pPath) {
    String vResult = pPath;
    if (pPath == null) {
      return null;
    }
    // Backslashes become slashes first, so "a\b" goes through the same rules as "a/b".
    if (vResult.indexOf('\\') >= 0) {
      vResult = vResult.replace('\\', '/');
    }
    // A leading slash is forced, which is how "./sub/file" becomes "/./sub/file" and then
    // "/sub/file" in the "/./" pass.
    if (!vResult.startsWith("/")) {
      vResult = "/".concat(vResult);
    }
    // Reached by both "." and "/.". It is handled apart because there is no slash after the dot,
    // so the "/./" loop would leave it unchanged.
    if (vResult.equals("/.")) {
      return "/";
    }
    int vIndex;
    // Drops one slash of each "//" and rescans from the start, so a run of any length ends up
    // single: "/a///b" becomes "/a//b" and then "/a/b".
    while (true) {
      vIndex = vResult.indexOf("//");
      if (vIndex >= 0) {
        vResult = vResult.substring(0, vIndex).concat(vResult.substring(vIndex + 1));
      }
      else {
        break;
      }
    }
    // Removes each "/./" while keeping the slash before it, so "/a/./b" becomes "/a" + "/b". Only
    // a dot followed by a slash is removed, so a trailing "/a/." stays as it is.
    while (true) {
      vIndex = vResult.indexOf("/./");
      if (vIndex >= 0) {
        vResult = vResult.substring(0, vIndex).concat(vResult.substring(vIndex + 2));
      }
      else {
        break;
      }
    }
    // Each "/../" removes itself and the segment before it: in "/dir/../x" the match is at 4 and
    // the previous slash at 0, which gives "" + "/x". A match at index 0 would climb above the
    // root, so null is returned instead. A trailing "/.." with no slash after it is not resolved.
    while (true) {
      vIndex = vResult.indexOf("/../");
      if (vIndex < 0) {
        break;
      }
      else if (vIndex == 0) {
        return null; // Breaking the ultimate rule
      }
      else {
        // The search starts at vIndex - 1 so that the slash of "/../" itself is skipped. The
        // string always begins with '/' and vIndex is above 0 here, so a slash is always found.
        int vIndex2 = vResult.lastIndexOf('/', vIndex - 1);
        vResult = vResult.substring(0, vIndex2).concat(vResult.substring(vIndex + 3));
      }
    }
    return vResult;
  }

  /**
   * Characters that hEncode leaves unchanged: ASCII letters and digits, - _ . ! ~ * ' ( ), plus
   * '/' and ':' so that path separators stay as they are. A char above 255 reads as false from the
   * BitSet and is always encoded.
   */
  protected static BitSet sDontNeedEncodingUrl;
  static {
    sDontNeedEncodingUrl = new BitSet(256);
    int i;
    for (i = 'a'; i <= 'z'; i++) {
      sDontNeedEncodingUrl.set(i);
    }
    for (i = 'A'; i <= 'Z'; i++) {
      sDontNeedEncodingUrl.set(i);
    }
    for (i = '0'; i <= '9'; i++) {
      sDontNeedEncodingUrl.set(i);
    }
    sDontNeedEncodingUrl.set('-');
    sDontNeedEncodingUrl.set('_');
    sDontNeedEncodingUrl.set('.');
    sDontNeedEncodingUrl.set('!');
    sDontNeedEncodingUrl.set('~');
    sDontNeedEncodingUrl.set('*');
    sDontNeedEncodingUrl.set('\'');
    sDontNeedEncodingUrl.set('(');
    sDontNeedEncodingUrl.set(')');
    sDontNeedEncodingUrl.set('/');
    sDontNeedEncodingUrl.set(':');
  }

  protected static String dfltEncName = null;

  /**
   * Equals 32. It is subtracted from the lowercase hex letters that Character.forDigit returns,
   * giving uppercase 'A'-'F'.
   */
  protected static final int caseDiff = ('a' - 'A');

  /**
   * Percent-encodes everything outside sDontNeedEncodingUrl; in UTF-8, "a b/c" becomes "a%20b/c".
   */
  public static String hEncode(CharSequence s, String enc) throws UnsupportedEncodingException {
    return xEncode(s, enc, sDontNeedEncodingUrl);
  }

  /**
   * The same set as sDontNeedEncodingUrl minus '/' and ':', so inside a parameter those characters
   * become %2F and %3A.
   */
  protected static BitSet sDontNeedEncodingParam;
  static {
    sDontNeedEncodingParam = new BitSet(256);
    int i;
    for (i = 'a'; i <= 'z'; i++) {
      sDontNeedEncodingParam.set(i);
    }
    for (i = 'A'; i <= 'Z'; i++) {
      sDontNeedEncodingParam.set(i);
    }
    for (i = '0'; i <= '9'; i++) {
      sDontNeedEncodingParam.set(i);
    }
    sDontNeedEncodingParam.set('-');
    sDontNeedEncodingParam.set('_');
    sDontNeedEncodingParam.set('.');
    sDontNeedEncodingParam.set('!');
    sDontNeedEncodingParam.set('~');
    sDontNeedEncodingParam.set('*');
    sDontNeedEncodingParam.set('\'');
    sDontNeedEncodingParam.set('(');
    sDontNeedEncodingParam.set(')');
  }

  public static String hEncodeParam(CharSequence s, String enc) throws UnsupportedEncodingException {
    return xEncode(s, enc, sDontNeedEncodingParam);
  }

  /**
   * Percent-encodes s in charset enc and leaves unchanged each character whose code is set in
   * pDontNeedToEncode. A null enc throws NullPointerException before any work, even when nothing
   * would need encoding.
   */
  public static String xEncode(CharSequence s, String enc, BitSet pDontNeedToEncode) throws UnsupportedEncodingException {
    if (enc == null) {
      throw new NullPointerException("charsetName");
    }
    // out stays null until the first character that needs encoding, so a string needing none
    // allocates no buffer and comes back as s.toString().
    StringBuffer out = null;
    CharArrayWriter charArrayWriter = null;
    Charset charset = null;
    for (int i = 0; i < s.length();) {
      int c = s.charAt(i);
      // Check for unencoded
      if (pDontNeedToEncode.get(c)) {
        if (out != null) {
          out.append((char) c);
        }
        i++;
      }
      // Lazy charset lookup
      else {
        // Need to encode
        if (out == null) {
          // The charset is looked up once, at that first character, and a malformed name is
          // reported as UnsupportedEncodingException.
          try {
            charset = Charset.forName(enc);
          }
          catch (IllegalCharsetNameException e) {
            throw new UnsupportedEncodingException(enc);
          }

          out = new StringBuffer(s.length() + 32);
          // Copies the unencoded prefix that was skipped while out was still null.
          if (i > 0) {
            out.append(s, 0, i);
          }
          charArrayWriter = new CharArrayWriter();
        }
        // Collects the whole run of consecutive characters that need encoding, so the charset
        // receives complete surrogate pairs together.
        do {
          charArrayWriter.write(c);
          /*
           * If this character represents the start of a Unicode
           * surrogate pair, then pass in two characters. It's not
           * clear what should be done if a bytes reserved in the
           * surrogate pairs range occurs outside of a legal
           * surrogate pair. For now, just treat it as if it were
           * any other character.
           */
          if (c >= 0xD800 && c <= 0xDBFF) {
            // A high surrogate followed by a low one is written as a pair and both are consumed;
            // an unpaired surrogate is passed to the charset on its own.
            if ((i + 1) < s.length()) {
              int d = (int) s.charAt(i + 1);
              if (d >= 0xDC00 && d <= 0xDFFF) {
                charArrayWriter.write(d);
                i++;
              }
            }
          }
          i++;
        }
        while (i < s.length() && !pDontNeedToEncode.get((c = (int) s.charAt(i))));
        charArrayWriter.flush();
        String str = new String(charArrayWriter.toCharArray());
        // In UTF-8 the run "é " gives the bytes C3 A9 20, which are written as "%C3%A9%20".
        byte[] ba = str.getBytes(charset);
        for (int j = 0; j < ba.length; j++) {
          out.append('%');
          // Bytes are signed, so the shifted value is masked with 0xF to get the high nibble in
          // 0-15.
          char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
          // converting to use uppercase letter as part of
          // the hex value if ch is a letter.
          if (Character.isLetter(ch)) {
            ch -= caseDiff;
          }
          out.append(ch);
          ch = Character.forDigit(ba[j] & 0xF, 16);
          if (Character.isLetter(ch)) {
            ch -= caseDiff;
          }
          out.append(ch);
        }
        // Empties the writer so that the next run starts fresh.
        charArrayWriter.reset();
      }
    }
    return (out != null) ? out.toString() : s.toString();
  }

  // API pour charger les paramètres d'une requête

  public static String decodeURI(String pUri, String pEncoding) throws Exception {
    // On désencode tous les paramètres
    if (pUri.indexOf('%') >= 0 || pUri.indexOf('+') >= 0) {
      // Only strings containing '%' or '+' are decoded; any other string is returned unchanged as
      // the same instance.
      return decodeURI(pUri, 0, pUri.length(), pEncoding, new StringBuilder());
    }
    else {
      return pUri;
    }
  }

  /**
   * Turns two hex digits into a value from 0 to 255 by arithmetic on the char codes: digits give
   * 0-9, 'A'-'F' lose 7 more to give 10-15, and 'a'-'f' lose a further 32. For 'C','3' the result
   * is 12*16+3 = 195. Other characters are not rejected and give values outside that range.
   */
  public static int decodeExa(char pChar1, char pChar2) {
    int v1 = pChar1 - '0';
    if (v1 > 9) {
      v1 = v1 - 7;
      if (v1 > 15) {
        v1 = v1 - 32;
      }
    }
    int v2 = pChar2 - '0';
    if (v2 > 9) {
      v2 = v2 - 7;
      if (v2 > 15) {
        v2 = v2 - 32;
      }
    }
    return (v1 << 4) + v2;
  }

  public static String decodeURI(CharSequence pUri, int pOffset, int pOffsetEnd, String pEncoding) throws Exception {
    // Sizes the buffer to the input slice; decoding never makes the text longer.
    return decodeURI(pUri, pOffset, pOffsetEnd, pEncoding, new StringBuilder(pOffsetEnd - pOffset));
  }

  public static String decodeURI(CharSequence pUri, int pOffset, int pOffsetEnd, String pEncoding, StringBuilder pBuf) throws Exception {
    // The caller's buffer is cleared and used for the output. The returned String is a copy, so
    // the buffer can be reused afterwards.
    pBuf.setLength(0);
    // Efficacité pour ISO-8859-1 et UTF-8
    int vEnc = 0;
    // The fast path compares references to the two constants. A null encoding is decoded as UTF-8
    // (vEnc 1), ISO-8859-1 gives vEnc 2, and 0 means the name still needs a case-insensitive
    // check.
    if (pEncoding != null && pEncoding != URLENCODING_UTF8) {
      if (pEncoding == URLENCODING_ISO88591) {
        vEnc = 2;
      }
    }
    else {
      vEnc = 1;
    }
    // Any other charset name is delegated to URLDecoder on the slice, and pBuf is then left empty.
    if (vEnc == 0) {
      if (pEncoding.equalsIgnoreCase(URLENCODING_UTF8)) {
        vEnc = 1;
      }
      else if (pEncoding.equalsIgnoreCase(URLENCODING_ISO88591)) {
        vEnc = 2;
      }
      else {
        // Cas général désencodage
        return URLDecoder.decode(pUri.subSequence(pOffset, pOffsetEnd).toString(), pEncoding);
      }
    }
    // Version optimisé via SBuild
    for (int i = pOffset; i < pOffsetEnd;) {
      char vChar = pUri.charAt(i);
      // A '%' needs two more characters before pOffsetEnd; a '%' closer to the end than that is
      // copied literally by the last branch.
      if (vChar == '%' && pOffsetEnd >= i + 3) {
        i++;
        int v1 = decodeExa(pUri.charAt(i++), pUri.charAt(i++));
        // In ISO-8859-1 each byte is its own character, so %E9 becomes 'é'.
        if (vEnc == 2) {
          // Pour ISO-8859-1
          pBuf.append((char) v1);
        }
        else {
          // Pour UTF-8
          if (v1 < 128) {
            // 1 octet
            pBuf.append((char) v1);
          }
          else if (v1 < 224) {
            // 2 octets
            if (pOffsetEnd >= i + 3 && pUri.charAt(i) == '%') {
              // The lead byte keeps its payload bits after subtracting 192, 224, 240 and so on,
              // and each continuation byte adds six bits after subtracting 128. For "%C3%A9": 195
              // gives 3, then (3<<6) + 169 - 128 = 233 = 'é'. When the expected '%' signs are
              // missing, the lead byte is consumed and nothing is appended.
              i++;
              v1 = ((v1 - 192) << 6) + decodeExa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
              pBuf.append((char) v1);
            }
          }
          else if (v1 < 240) {
            // 3 octets
            if (pOffsetEnd >= i + 6 && pUri.charAt(i) == '%' && pUri.charAt(i + 3) == '%') {
              i++;
              v1 = ((v1 - 224) << 6) + decodeExa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
              i++;
              v1 = (v1 << 6) + decodeExa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
              pBuf.append((char) v1);
            }
          }
          else if (v1 < 248) {
            // 4 octets
            if (pOffsetEnd >= i + 9 && pUri.charAt(i) == '%' && pUri.charAt(i + 3) == '%' && pUri.charAt(i + 6) == '%') {
              i++;
              v1 = ((v1 - 240) << 6) + decodeExa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
              i++;
              v1 = (v1 << 6) + decodeExa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
              i++;
              v1 = (v1 << 6) + decodeExa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
              // Four-byte sequences can exceed 0xFFFF: "%F0%9F%98%80" gives 0, then 31, then 2008,
              // then 128512 = 0x1F600, which is appended as a surrogate pair.
              if (Character.isSupplementaryCodePoint(v1)) {
                pBuf.appendCodePoint(v1);
              }
              else {
                pBuf.append((char) v1);
              }
            }
          }
          else if (v1 < 252) {
            // 5 octets
            if (pOffsetEnd >= i + 12 && pUri.charAt(i) == '%' && pUri.charAt(i + 3) == '%' && pUri.charAt(i + 6) == '%' && pUri.charAt(i + 9) == '%') {
              i++;
              v1 = ((v1 - 248) << 6) + decodeExa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
              i++;
              v1 = (v1 << 6) + decodeExa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
              i++;
              v1 = (v1 << 6) + decodeExa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
              i++;
              v1 = (v1 << 6) + decodeExa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
              // Five- and six-byte results are cast to char, which keeps only their low 16 bits.
              pBuf.append((char) v1);
            }
          }
          else if (v1 < 254) {
            // 6 octets
            if (pOffsetEnd >= i + 15 && pUri.charAt(i) == '%' && pUri.charAt(i + 3) == '%' && pUri.charAt(i + 6) == '%' && pUri.charAt(i + 9) == '%'
                && pUri.charAt(i + 12) == '%') {
              i++;
              v1 = ((v1 - 252) << 6) + decodeExa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
              i++;
              v1 = (v1 << 6) + decodeExa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
              i++;
              v1 = (v1 << 6) + decodeExa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
              i++;
              v1 = (v1 << 6) + decodeExa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
              i++;
              v1 = (v1 << 6) + decodeExa(pUri.charAt(i++), pUri.charAt(i++)) - 128;
              // Lead bytes 254 and 255 match none of these branches, so their two hex digits are
              // consumed with no output.
              pBuf.append((char) v1);
            }
          }
        }
      }
      else if (vChar == '+') {
        // '+' stands for a space, as in form encoding.
        pBuf.append(' ');
        i++;
      }
      else {
        pBuf.append(vChar);
        i++;
      }
    }
    return pBuf.toString();
  }

  /**
   * Safe set for encodeUrl2: only ASCII letters, digits, '-', '_' and '.' pass through. Every
   * other character is mapped, escaped with an apostrophe or hex-encoded.
   */
  protected static BitSet sDontNeedEncodingUrl2;
  static {
    sDontNeedEncodingUrl2 = new BitSet(256);
    int i;
    for (i = 'a'; i <= 'z'; i++) {
      sDontNeedEncodingUrl2.set(i);
    }
    for (i = 'A'; i <= 'Z'; i++) {
      sDontNeedEncodingUrl2.set(i);
    }
    for (i = '0'; i <= '9'; i++) {
      sDontNeedEncodingUrl2.set(i);
    }
    sDontNeedEncodingUrl2.set('-');
    sDontNeedEncodingUrl2.set('_');
    sDontNeedEncodingUrl2.set('.');
  }

  /**
   * UTF-8 charset for encodeUrl2, looked up once at class load.
   */
  protected static Charset sUtf8Charset = Charset.forName("UTF-8");

  /**
   * Maps '/' to '!', ':' to '(' and '@' to ')', and gives each of * ! ( ) ' a leading apostrophe.
   * Other characters become UTF-8 bytes, each written as '*' plus two uppercase hex digits.
   * "a/b:c" becomes "a!b(c" and "it's" becomes "it''s". Any exception is rethrown through
   * TunneledException.wrap.
   */
  public static String encodeUrl2(CharSequence pS) {
    try {
      StringBuffer vOut = null;
      CharArrayWriter vCharArrayWriter = null;
      for (int i = 0; i < pS.length();) {
        int c = pS.charAt(i);
        // Check for unencoded
        if (sDontNeedEncodingUrl2.get(c)) {
          if (vOut != null) {
            vOut.append((char) c);
          }
          i++;
        }
        // Need to encode
        else {
          // As in xEncode, the buffer and the copy of the prefix are created only at the first
          // character outside the safe set.
          if (vOut == null) {
            vOut = new StringBuffer(pS.length() + 32);
            if (i > 0) {
              vOut.append(pS, 0, i);
            }
            vCharArrayWriter = new CharArrayWriter();
          }
          if (c == '/') {
            vOut.append('!');
            i++;
          }
          else if (c == ':') {
            vOut.append('(');
            i++;
          }
          else if (c == '@') {
            vOut.append(')');
            i++;
          }
          else if (c == '*') {
            vOut.append("'*");
            i++;
          }
          else if (c == '!') {
            vOut.append("'!");
            i++;
          }
          else if (c == '(') {
            vOut.append("'(");
            i++;
          }
          else if (c == ')') {
            vOut.append("')");
            i++;
          }
          else if (c == '\'') {
            vOut.append("''");
            i++;
          }
          else {
            // The run continues over every following character outside the safe set, including
            // '/', ':' and the marks, so "é/" becomes "*C3*A9*2F" rather than ending in '!'.
            // decodeUrl2 reads both forms back as '/'.
            do {
              vCharArrayWriter.write(c);
              if (c >= 0xD800 && c <= 0xDBFF) {
                if ((i + 1) < pS.length()) {
                  int d = (int) pS.charAt(i + 1);
                  if (d >= 0xDC00 && d <= 0xDFFF) {
                    vCharArrayWriter.write(d);
                    i++;
                  }
                }
              }
              i++;
            }
            while (i < pS.length() && !sDontNeedEncodingUrl2.get((c = (int) pS.charAt(i))));
            vCharArrayWriter.flush();
            String vStr = new String(vCharArrayWriter.toCharArray());
            byte[] vBytes = vStr.getBytes(sUtf8Charset);
            for (int j = 0; j < vBytes.length; j++) {
              // '*' takes the place of '%' as the byte marker; the hex digits are uppercased as in
              // xEncode.
              vOut.append('*');
              char ch = Character.forDigit((vBytes[j] >> 4) & 0xF, 16);
              if (Character.isLetter(ch)) {
                ch -= caseDiff;
              }
              vOut.append(ch);
              ch = Character.forDigit(vBytes[j] & 0xF, 16);
              if (Character.isLetter(ch)) {
                ch -= caseDiff;
              }
              vOut.append(ch);
            }
            vCharArrayWriter.reset();
          }
        }
      }
      return (vOut != null) ? vOut.toString() : pS.toString();
    }
    catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Reverses encodeUrl2 in place in the char copy of pUrl. vOffs is the write position and never
   * passes the read position i, because no decoded form is longer than its encoded text. When no
   * character outside the safe set is seen, pUrl itself is returned. A '+' stays '+', unlike in
   * decodeURI.
   */
  public static String decodeUrl2(String pUrl) {
    char[] vChars = pUrl.toCharArray();
    int vLen = vChars.length;
    boolean vUpdt = false;
    int vOffs = 0;
    for (int i = 0, s = vChars.length; i < s;) {
      char vChar = vChars[i];
      if (sDontNeedEncodingUrl2.get(vChar)) {
        // While nothing has been shortened yet, the read and write positions coincide, so the copy
        // is skipped.
        if (i != vOffs) {
          vChars[vOffs] = vChar;
        }
        vOffs++;
        i++;
      }
      else {
        if (!vUpdt) {
          vUpdt = true;
        }
        // The three single marks are turned back: '!' becomes '/', '(' becomes ':' and ')' becomes
        // '@'.
        if (vChar == '!') {
          vChars[vOffs] = '/';
          vOffs++;
          i++;
        }
        else if (vChar == '(') {
          vChars[vOffs] = ':';
          vOffs++;
          i++;
        }
        else if (vChar == ')') {
          vChars[vOffs] = '@';
          vOffs++;
          i++;
        }
        else if (vChar == '\'' && vLen >= i + 2) {
          // Caractère échappé par une apostrophe : on garde le suivant tel quel
          i++;
          // This branch needs one character after the apostrophe; a lone apostrophe at the end
          // falls through and is copied as it is.
          vChars[vOffs] = vChars[i];
          vOffs++;
          i++;
        }
        else if (vChar == '*' && vLen >= i + 3) {
          i++;
          // A '*' needs two hex characters after it. The byte is decoded with the same UTF-8 rules
          // as in decodeURI, with '*' in place of '%', and an incomplete sequence drops the lead
          // byte.
          int v1 = decodeExa(vChars[i++], vChars[i++]);
          // Pour UTF-8
          if (v1 < 128) {
            // 1 octet
            vChars[vOffs] = (char) v1;
            vOffs++;
          }
          else if (v1 < 224) {
            // 2 octets
            if (vLen >= i + 3 && vChars[i] == '*') {
              i++;
              v1 = ((v1 - 192) << 6) + decodeExa(vChars[i++], vChars[i++]) - 128;
              vChars[vOffs] = (char) v1;
              vOffs++;
            }
          }
          else if (v1 < 240) {
            // 3 octets
            if (vLen >= i + 6 && vChars[i] == '*' && vChars[i + 3] == '*') {
              i++;
              v1 = ((v1 - 224) << 6) + decodeExa(vChars[i++], vChars[i++]) - 128;
              i++;
              v1 = (v1 << 6) + decodeExa(vChars[i++], vChars[i++]) - 128;
              vChars[vOffs] = (char) v1;
              vOffs++;
            }
          }
          else if (v1 < 248) {
            // 4 octets
            if (vLen >= (i + 9) && vChars[i] == '*' && vChars[i + 3] == '*' && vChars[i + 6] == '*') {
              i++;
              v1 = ((v1 - 240) << 6) + decodeExa(vChars[i++], vChars[i++]) - 128;
              i++;
              v1 = (v1 << 6) + decodeExa(vChars[i++], vChars[i++]) - 128;
              i++;
              v1 = (v1 << 6) + decodeExa(vChars[i++], vChars[i++]) - 128;
              if (Character.isSupplementaryCodePoint(v1)) {
                // Supplementary code points are written as two chars; Character.toChars returns 2
                // here, and there is room because twelve input chars were read.
                vOffs += Character.toChars(v1, vChars, vOffs);
              }
              else {
                vChars[vOffs] = (char) v1;
                vOffs++;
              }
            }
          }
          else if (v1 < 252) {
            // 5 octets
            if (vLen >= (i + 12) && vChars[i] == '*' && vChars[i + 3] == '*' && vChars[i + 6] == '*' && vChars[i + 9] == '*') {
              i++;
              v1 = ((v1 - 248) << 6) + decodeExa(vChars[i++], vChars[i++]) - 128;
              i++;
              v1 = (v1 << 6) + decodeExa(vChars[i++], vChars[i++]) - 128;
              i++;
              v1 = (v1 << 6) + decodeExa(vChars[i++], vChars[i++]) - 128;
              i++;
              v1 = (v1 << 6) + decodeExa(vChars[i++], vChars[i++]) - 128;
              // Five- and six-byte results are truncated to a char, as in decodeURI.
              vChars[vOffs] = (char) v1;
              vOffs++;
            }
          }
          else if (v1 < 254) {
            // 6 octets
            if (vLen >= (i + 15) && vChars[i] == '*' && vChars[i + 3] == '*' && vChars[i + 6] == '*' && vChars[i + 9] == '*' && vChars[i + 12] == '*') {
              i++;
              v1 = ((v1 - 252) << 6) + decodeExa(vChars[i++], vChars[i++]) - 128;
              i++;
              v1 = (v1 << 6) + decodeExa(vChars[i++], vChars[i++]) - 128;
              i++;
              v1 = (v1 << 6) + decodeExa(vChars[i++], vChars[i++]) - 128;
              i++;
              v1 = (v1 << 6) + decodeExa(vChars[i++], vChars[i++]) - 128;
              i++;
              v1 = (v1 << 6) + decodeExa(vChars[i++], vChars[i++]) - 128;
              vChars[vOffs] = (char) v1;
              vOffs++;
            }
          }
        }
        else {
          // Any other character, such as a space or '%', is copied unchanged.
          vChars[vOffs] = vChar;
          vOffs++;
          i++;
        }
      }
    }
    // Only the first vOffs chars hold decoded output; the rest of the array is leftover input.
    return vUpdt ? new String(vChars, 0, vOffs) : pUrl;
  }
}
