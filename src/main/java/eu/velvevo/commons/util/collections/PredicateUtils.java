package eu.velvevo.commons.util.collections;

import eu.velvevo.commons.util.lang.MutableInt;
import eu.velvevo.commons.util.lang.ScException;

import java.util.ArrayList;
import java.util.List;

/**
 * Lecture des formules de prédicats (voir {@link PredicateFormula}) pour les {@link IPredicateFactory} : chaque méthode lit
 * l'expression à partir de pOffset (avancé jusqu'après ce qui a été lu), sans dépasser pEnd.
 * <p>
 * Paramètres d'une fonction : <code>(p1, p2, ...)</code> ; un paramètre est une chaîne entre quotes simples ou doubles (la quote
 * doublée vaut une quote, l'antislash reste tel quel pour les expressions régulières) ou un mot sans quote.
 * </p>
 */
public class PredicateUtils {

  /** Avance pOffset après les blancs. */
  public static void eatWhiteSpace(CharSequence pExp, MutableInt pOffset, int pEnd) {
    // Clamped to the length, so a pEnd beyond the string cannot make charAt throw.
    int vEnd = Math.min(pEnd, pExp.length());
    while (pOffset.fValue < vEnd && Character.isWhitespace(pExp.charAt(pOffset.fValue)))
      pOffset.fValue++;
  }

  /** @return le mot (lettres, chiffres, '_', '.', '-') qui commence à pOffset, vide s'il n'y en a pas. */
  public static CharSequence getWord(CharSequence pExp, MutableInt pOffset, int pEnd) {
    int vEnd = Math.min(pEnd, pExp.length());
    int vStart = pOffset.fValue;
    while (pOffset.fValue < vEnd && isWordChar(pExp.charAt(pOffset.fValue)))
      pOffset.fValue++;
    // An empty result leaves pOffset unchanged.
    return pExp.subSequence(vStart, pOffset.fValue);
  }

  /** @return l'unique paramètre de <code>(param)</code>. */
  public static CharSequence getStringParam(CharSequence pExp, MutableInt pOffset, int pEnd) {
    List<CharSequence> vParams = getParams(pExp, pOffset, pEnd);
    // Both () and (a, b) are rejected.
    if (vParams.size() != 1) throw new ScException("One parameter expected before offset " + pOffset + " in : " + pExp);
    return vParams.get(0);
  }

  /** @return les paramètres de <code>(p1, p2, ...)</code>. */
  public static List<CharSequence> getParams(CharSequence pExp, MutableInt pOffset, int pEnd) {
    int vEnd = Math.min(pEnd, pExp.length());
    List<CharSequence> vParams = new ArrayList<CharSequence>();
    eatWhiteSpace(pExp, pOffset, vEnd);
    expectChar(pExp, pOffset, vEnd, '(');
    eatWhiteSpace(pExp, pOffset, vEnd);
    // An empty list is accepted only right after '('. A trailing comma, as in (a,), fails because
    // the parameter is missing.
    if (pOffset.fValue < vEnd && pExp.charAt(pOffset.fValue) == ')') {
      pOffset.fValue++;
      return vParams;
    }
    while (true) {
      eatWhiteSpace(pExp, pOffset, vEnd);
      if (pOffset.fValue >= vEnd) throw new ScException("Parameter expected at end of : " + pExp);
      char vQuote = pExp.charAt(pOffset.fValue);
      if (vQuote == '\'' || vQuote == '"') {
        StringBuilder vBuf = new StringBuilder();
        pOffset.fValue++;
        while (true) {
          if (pOffset.fValue >= vEnd) throw new ScException("Unclosed string in : " + pExp);
          char vChar = pExp.charAt(pOffset.fValue++);
          // A doubled quote gives one quote, so 'it''s' yields it's. The other kind of quote and
          // backslashes are copied as they are.
          if (vChar == vQuote) {
            if (pOffset.fValue < vEnd && pExp.charAt(pOffset.fValue) == vQuote) pOffset.fValue++;
            else break;
          }
          vBuf.append(vChar);
        }
        // The builder itself is stored, so quoted values are StringBuilders and words are
        // subsequences. Neither is a String.
        vParams.add(vBuf);
      } else {
        CharSequence vWord = getWord(pExp, pOffset, vEnd);
        if (vWord.length() == 0) throw new ScException("Parameter expected at offset " + pOffset + " in : " + pExp);
        vParams.add(vWord);
      }
      eatWhiteSpace(pExp, pOffset, vEnd);
      // A comma continues the list. Anything else ends it and must be ')'.
      if (pOffset.fValue < vEnd && pExp.charAt(pOffset.fValue) == ',') pOffset.fValue++;
      else break;
    }
    expectChar(pExp, pOffset, vEnd, ')');
    return vParams;
  }

  protected static void expectChar(CharSequence pExp, MutableInt pOffset, int pEnd, char pChar) {
    if (pOffset.fValue >= pEnd || pExp.charAt(pOffset.fValue) != pChar) throw new ScException("'" + pChar + "' expected at offset " + pOffset + " in : " + pExp);
    pOffset.fValue++;
  }

  protected static boolean isWordChar(char pChar) {
    return Character.isLetterOrDigit(pChar) || pChar == '_' || pChar == '.' || pChar == '-';
  }
}
