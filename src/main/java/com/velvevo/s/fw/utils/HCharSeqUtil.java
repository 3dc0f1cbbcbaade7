/*
 * Static helpers for CharSequence: a cache of decimal strings for small ints, char-by-char
 * equality and char searches that work on any CharSequence, and a two-stage cleanup that turns
 * text into a file name. stringForFileName first calls stringWithoutAccent to fold accented Latin
 * letters to ASCII, then swaps each char found in ILLEGAL_FILENAME_CHARACTERS for '_'. The only
 * shared state is the two cache arrays, each slot written the first time its value is asked for.
 */
package com.velvevo.s.fw.utils;

/**
 * Utilite pour manipiuler des CharSequences
 */
public class HCharSeqUtil {
  /**
   * Slot n holds the text of n in the positive array and of -n in the negative one, covering
   * -200..200; slot 0 of the negative array is never used because 0 goes to the positive one.
   */
  protected static final String[] sCacheIntStringPos = new String[201];
  protected static final String[] sCacheIntStringNeg = new String[201];

  /**
   * Returns a cached string for -200..200 and a fresh Integer.toString result otherwise, e.g. 150
   * reads slot 150 of the positive array, -7 reads slot 7 of the negative array, and 201 is never
   * cached. Once a slot is filled, later calls return that same String instance.
   */
  public final static String hGetIntToString(int pInt) {
    String vRes;
    if (pInt >= 0) {
      if (pInt < 201) {
        vRes = sCacheIntStringPos[pInt];
        if (vRes == null) {
          vRes = sCacheIntStringPos[pInt] = Integer.toString(pInt);
        }
        return vRes;
      }
    } else if (pInt > -201) {
      vRes = sCacheIntStringNeg[-pInt];
      if (vRes == null) {
        vRes = sCacheIntStringNeg[-pInt] = Integer.toString(pInt);
      }
      return vRes;
    }
    return Integer.toString(pInt);
  }

  /**
   * Compares lengths first, then chars one by one, so it works across CharSequence types (a String
   * equals a StringBuilder with the same content); both arguments must be non-null since length()
   * is called on each.
   */
  public final static boolean equals(CharSequence pFirst, CharSequence pSecond) {
    int vLen = pFirst.length();
    if (vLen != pSecond.length()) {
      return false;
    }
    for (int i = 0; i < vLen; i++) {
      if (pFirst.charAt(i) != pSecond.charAt(i)) {
        return false;
      }
    }
    return true;
  }

  /**
   * A negative start is clamped to 0, and a start at or past the end gives -1 without scanning,
   * e.g. indexOf("abca", 'a', 1) returns 3.
   */
  public final static int indexOf(CharSequence pCs, char pChar, int pFromIdx) {
    int vLen = pCs.length();
    if (pFromIdx < 0)
      pFromIdx = 0;
    else if (pFromIdx >= vLen) return -1;
    for (int i = pFromIdx; i < vLen; i++) {
      if (pCs.charAt(i) == pChar) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Scans backward from pFromIdx; a start at or past the end is clamped to the last index, and a
   * negative start returns -1 because the loop never runs, e.g. lastIndexOf("abca", 'a', 2)
   * returns 0.
   */
  public final static int lastIndexOf(CharSequence pCs, char pChar, int pFromIdx) {
    int vLen = pCs.length();
    for (int i = (pFromIdx >= vLen ? vLen - 1 : pFromIdx); i >= 0; i--) {
      if (pCs.charAt(i) == pChar) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Each char here becomes ILLEGAL_FILENAME_REPLACEMENT in stringForFileName; besides path
   * separators and wildcards the list also holds the space and many punctuation marks.
   */
  private final static char[] ILLEGAL_FILENAME_CHARACTERS = {'/','\n','\r','\t','\0','\f','`','?','*','\\','<','>','|','\"',':',' ','&','#','$','%','@',';','=','[',']','(',')','^','{','}','~','\'','+',','};
  private static final char ILLEGAL_FILENAME_REPLACEMENT = '_';
  /**
   * Transforme une String en un nom valide pour tous les systemes de classement. Pour ca, il enleve les accents, pour que les caracteres soient plus "suvables" et il remplace
   * tous les caractères couramment interdits par un caractère standard (par défaut _)
   */
  public final static CharSequence stringForFileName(CharSequence pCharSeq) {
    // Called with currency folding and translation of unmapped chars both on, so vCharSeq is pure
    // ASCII; translated chars can land on ':', '?', '<' and the like, which is why the
    // illegal-char pass runs after this call. Example: "Été #1?" becomes "Ete #1?" here and
    // "Ete__1_" at the end.
    CharSequence vCharSeq = HCharSeqUtil.stringWithoutAccent(pCharSeq, false, true);
    StringBuilder vBuf = new StringBuilder(vCharSeq.length());
    for (int i = 0; i < vCharSeq.length(); i++) {
      char vCh = vCharSeq.charAt(i);
      boolean vIllegal = false;
      for (int j = 0; j < HCharSeqUtil.ILLEGAL_FILENAME_CHARACTERS.length; j++) {
        if (HCharSeqUtil.ILLEGAL_FILENAME_CHARACTERS[j] == vCh) {
          vIllegal = true;
          break;
        }
      }
      vBuf.append(vIllegal ? ILLEGAL_FILENAME_REPLACEMENT : vCh);
    }
    return vBuf.toString();
  }

  /**
   * Folds accents and currency signs but drops unmapped non-ASCII chars instead of translating
   * them.
   */
  public final static CharSequence stringWithoutAccent(CharSequence pCharSeq) {
  	return stringWithoutAccent(pCharSeq, false, false);
  }
  /**
   * Transforme une String ISO latin1 pour qu'elle reste uniquement dans les 128 valeurs du codage ASCII.
   *
   * @pKeepCurrencySymbols boolean Pour les caracteres exotiques liés aux monnaies, il les remappe vers un equivalent ASCII sauf si ce boolean est à true
   * @pTranslateIllegalChars boolean il remappe tous les caracteres exotiques vers un caractère "OK" sauf si ce boolean est à false
   */
  public final static CharSequence stringWithoutAccent(CharSequence pCharSeq, boolean pKeepCurrencySymbols, boolean pTranslateIllegalChars) {
    // The first scan finds the first non-ASCII char; if there is none, the input object itself is
    // returned with no copy, so a caller passing a mutable sequence gets that same object back.
    int vLen = pCharSeq.length();
    int i = 0;
    while (i < vLen && pCharSeq.charAt(i) < 128) {
      i++;
    }
    if (i < vLen) {
      // The ASCII prefix is copied as is; each later char is appended unchanged when below 128, or
      // otherwise mapped through the switch.
      StringBuilder vBuf = new StringBuilder(pCharSeq.length());
      for (int j = 0; j < i; j++) {
        vBuf.append(pCharSeq.charAt(j));
      }
      char vCh;
      for (int j = i; j < vLen; j++) {
        vCh = pCharSeq.charAt(j);
        if (vCh < 128) {
          vBuf.append(vCh);
        } else {
          // Buffer length before the switch; if it has not grown afterwards, no case appended
          // anything, which is how an unmapped char is detected.
          int vBufLen = vBuf.length();
          switch (vCh) {
            // Monnaie :
            case 8364:
              // With pKeepCurrencySymbols true the currency sign itself is appended, so the result
              // is then no longer pure ASCII.
              vBuf.append(pKeepCurrencySymbols ? vCh : 'E'); // euro
              break;
            case 162:
              vBuf.append(pKeepCurrencySymbols ? vCh : 'c'); // cent
              break;
            case 163:
              vBuf.append(pKeepCurrencySymbols ? vCh : 'P'); // Pound sterling
              break;
            case 165:
              vBuf.append(pKeepCurrencySymbols ? vCh : 'Y'); // yen
              break;
            case 8356:
              vBuf.append(pKeepCurrencySymbols ? vCh : 'L'); // lire
              break;

            case 256: case 258: case 260: case 192: case 193: case 194: case 195: case 196: case 197:
              vBuf.append('A');
              break;
            case 257: case 259: case 261: case 224: case 225: case 226: case 227: case 228: case 229: case 170:
              vBuf.append('a');
              break;
            case 185:
              vBuf.append('1');
              break;
            case 178:
              vBuf.append('2');
              break;
            case 179:
              vBuf.append('3');
              break;
            case 268: case 262: case 199:
              vBuf.append('C');
              break;
            case 263: case 269: case 231:
              vBuf.append('c');
              break;
            case 270: case 272:
              vBuf.append('D');
              break;
            case 271: case 273:
              vBuf.append('d');
              break;
            case 274: case 280: case 203: case 202: case 200: case 201:
              vBuf.append('E');
              break;
            case 275: case 281: case 235: case 234: case 232: case 233:
              vBuf.append('e');
              break;
            case 290: case 286:
              vBuf.append('G');
              break;
            case 291: case 287:
              vBuf.append('g');
              break;
            case 298: case 204: case 205: case 206: case 207:
              vBuf.append('I');
              break;
            case 297: case 236: case 237: case 238: case 239:
              vBuf.append('i');
              break;
            case 321: case 317:
              vBuf.append('L');
              break;
            case 322: case 318:
              vBuf.append('l');
              break;
            case 323: case 327: case 209:
              vBuf.append('N');
              break;
            case 324: case 328: case 241:
              vBuf.append('n');
              break;
            case 210: case 211: case 212: case 213: case 214: case 216:
              vBuf.append('O');
              break;
            case 242: case 243: case 244: case 246: case 245: case 248:
              vBuf.append('o');
              break;
            case 340:
              vBuf.append('R');
              break;
            case 341:
              vBuf.append('r');
              break;
            case 346: case 350: case 352: case 536:
              vBuf.append('S');
              break;
            case 347: case 351: case 353: case 537:
              vBuf.append('s');
              break;
            case 356: case 538:
              vBuf.append('T');
              break;
            case 357: case 539:
              vBuf.append('t');
              break;
            case 377: case 379: case 381:
              vBuf.append('Z');
              break;
            case 378: case 380: case 382:
              vBuf.append('z');
              break;
            case 368: case 217: case 218: case 219: case 220:
              vBuf.append('U');
              break;
            case 369: case 249: case 250: case 251: case 252:
              vBuf.append('u');
              break;
            case 221:
              vBuf.append('Y');
              break;
            case 253: case 255:
              vBuf.append('y');
              break;

            // Ligatures and the sharp s expand to two ASCII letters, e.g. 'œ' gives "oe" and 'ß'
            // gives "ss", so the result can be longer than the input.
            case 223:
              vBuf.append('s');
              vBuf.append('s');
              break;
            case 338:
              vBuf.append('O');
              vBuf.append('E');
              break;
            case 339:
              vBuf.append('o');
              vBuf.append('e');
              break;
            case 198:
              vBuf.append('A');
              vBuf.append('E');
              break;
            case 230:
              vBuf.append('a');
              vBuf.append('e');
              break;
            default:
              break;
          }
          // An unmapped char becomes (code mod 74) + 48, always within '0'..'y'; e.g. code 8482
          // gives 8482 - 8436 = 46, plus 48 = 94, which is '^'. Different chars can map to the
          // same output.
          if (pTranslateIllegalChars && vBufLen == vBuf.length()) {
            vBuf.append((char)((vCh % 74) + 48));
          }
        }
      }
      // An empty result is only possible when every char was non-ASCII and dropped, since empty
      // input returns early above; 'x' keeps the result non-empty.
      if (vBuf.length() == 0) {
        vBuf.append('x');
      }
      return vBuf.toString();
    }
    return pCharSeq;
  }
}
