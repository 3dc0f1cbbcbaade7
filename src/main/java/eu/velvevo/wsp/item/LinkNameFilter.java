package eu.velvevo.wsp.item;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.collections.IPredicate;

import java.util.regex.Pattern;

/**
 * Filtres sur les noms de liens entre items.
 * <p>
 * Une formule combine des traits : un nom de lien porte les traits séparés par des blancs dans son nom (un nom simple est son
 * propre et unique trait). Un terme de la formule est vrai si l'un des traits du nom lui correspond ('*' : n'importe quelle
 * suite de caractères). Les termes se combinent par '|' ou ',' (ou), '&amp;' (et), '!' (non) et parenthèses ; '&amp;' lie plus
 * fort que '|'. Ex : <code>ref* &amp; !refSub</code>, <code>a | b</code>.
 * </p>
 */
public class LinkNameFilter {

  /** Filtre vrai si le nom du lien correspond entièrement à pPattern. */
  public static IPredicate<String> compileRegExp(final Pattern pPattern) {
    return new IPredicate<String>() {
      @Override
      public boolean match(String pLinkName) {
        // A null name never matches, and matches() needs the whole name to match, not a substring.
        return pLinkName != null && pPattern.matcher(pLinkName).matches();
      }

      @Override
      public String toString() {
        return "regexp(" + pPattern.pattern() + ")";
      }
    };
  }

  /** Compile une formule de traits (voir la classe). */
  public static IPredicate<String> compileFormula(String pFormula) throws Exception {
    FormulaParser vParser = new FormulaParser(pFormula);
    IPredicate<String[]> vExp = vParser.parseOr();
    vParser.skipBlanks();
    // Parsing stops at the first character the grammar can't use, so "a)" fails at index 1.
    if (vParser.fPos < pFormula.length()) throw LogMgr.newException("Unexpected character '%s' at %s in link filter '%s'.", String.valueOf(pFormula.charAt(vParser.fPos)), String.valueOf(vParser.fPos), pFormula);
    return new FormulaPredicate(vExp, pFormula);
  }

  protected static class FormulaPredicate implements IPredicate<String> {
    protected final IPredicate<String[]> fExp;
    protected final String fFormula;

    FormulaPredicate(IPredicate<String[]> pExp, String pFormula) {
      fExp = pExp;
      fFormula = pFormula;
    }

    @Override
    public boolean match(String pLinkName) {
      if (pLinkName == null) return false;
      // A run of blanks is one separator, so " ref  refSub " gives the traits ref and refSub. A
      // blank name gives a single empty trait.
      return fExp.match(pLinkName.trim().split("\\s+"));
    }

    @Override
    public String toString() {
      return fFormula;
    }
  }

  /** Analyse descendante : or := and (('|'|',') and)* ; and := not ('&amp;' not)* ; not := '!' not | '(' or ')' | terme. */
  protected static class FormulaParser {
    protected final String fText;
    /**
     * Shared cursor into fText. Each parse method leaves it just after what it consumed.
     */
    protected int fPos = 0;

    FormulaParser(String pText) {
      fText = pText;
    }

    void skipBlanks() {
      while (fPos < fText.length() && Character.isWhitespace(fText.charAt(fPos)))
        fPos++;
    }

    /**
     * Blanks are skipped first, so operators may have spaces around them.
     */
    boolean accept(char pChar) {
      skipBlanks();
      if (fPos < fText.length() && fText.charAt(fPos) == pChar) {
        fPos++;
        return true;
      }
      return false;
    }

    IPredicate<String[]> parseOr() throws Exception {
      IPredicate<String[]> vLeft = parseAnd();
      // '|' and ',' behave the same. The loop nests to the left, so a|b|c is (a|b)|c, evaluated
      // with short-circuit.
      while (accept('|') || accept(',')) {
        final IPredicate<String[]> vLeftExp = vLeft;
        final IPredicate<String[]> vRightExp = parseAnd();
        vLeft = new IPredicate<String[]>() {
          @Override
          public boolean match(String[] pTraits) {
            return vLeftExp.match(pTraits) || vRightExp.match(pTraits);
          }
        };
      }
      return vLeft;
    }

    IPredicate<String[]> parseAnd() throws Exception {
      // Operands come from parseNot, and parseOr calls this method for each of its own operands,
      // which gives '&' the higher precedence.
      IPredicate<String[]> vLeft = parseNot();
      while (accept('&')) {
        final IPredicate<String[]> vLeftExp = vLeft;
        final IPredicate<String[]> vRightExp = parseNot();
        vLeft = new IPredicate<String[]>() {
          @Override
          public boolean match(String[] pTraits) {
            return vLeftExp.match(pTraits) && vRightExp.match(pTraits);
          }
        };
      }
      return vLeft;
    }

    IPredicate<String[]> parseNot() throws Exception {
      if (accept('!')) {
        // The recursion lets "!!a" parse as a double negation.
        final IPredicate<String[]> vNegatedExp = parseNot();
        return new IPredicate<String[]>() {
          @Override
          public boolean match(String[] pTraits) {
            return !vNegatedExp.match(pTraits);
          }
        };
      }
      if (accept('(')) {
        IPredicate<String[]> vInnerExp = parseOr();
        if (!accept(')')) throw LogMgr.newException("')' expected at %s in link filter '%s'.", String.valueOf(fPos), fText);
        return vInnerExp;
      }
      skipBlanks();
      int vStart = fPos;
      // A term ends at the next operator, parenthesis or blank. '*' stays part of the term.
      while (fPos < fText.length() && "|,&!() \t\r\n".indexOf(fText.charAt(fPos)) < 0)
        fPos++;
      // An empty term, as after a dangling operator or at the end of the text.
      if (vStart == fPos) throw LogMgr.newException("Trait expected at %s in link filter '%s'.", String.valueOf(fPos), fText);
      String vTerm = fText.substring(vStart, fPos);
      if (vTerm.indexOf('*') >= 0) {
        // A wildcard term is compiled once here, not on every match.
        final Pattern vPattern = Pattern.compile(xWildcardToRegExp(vTerm));
        return new IPredicate<String[]>() {
          @Override
          public boolean match(String[] pTraits) {
            for (String vTrait : pTraits)
              if (vPattern.matcher(vTrait).matches()) return true;
            return false;
          }
        };
      }
      // A plain term needs an exact, case-sensitive trait.
      return new IPredicate<String[]>() {
        @Override
        public boolean match(String[] pTraits) {
          for (String vTrait : pTraits)
            if (vTerm.equals(vTrait)) return true;
          return false;
        }
      };
    }

    static String xWildcardToRegExp(String pTerm) {
      StringBuilder vBuf = new StringBuilder();
      // The -1 limit keeps trailing empty parts, so a trailing '*' still yields ".*". Example:
      // "ref*" gives "\Qref\E.*".
      String[] vParts = pTerm.split("\\*", -1);
      for (int i = 0; i < vParts.length; i++) {
        if (i > 0) vBuf.append(".*");
        // Literal parts are quoted so that characters such as '.' match only themselves.
        if (vParts[i].length() > 0) vBuf.append(Pattern.quote(vParts[i]));
      }
      return vBuf.toString();
    }
  }
}
