package eu.velvevo.commons.util.collections;

import eu.velvevo.commons.util.lang.MutableInt;
import eu.velvevo.commons.util.lang.ScException;

/**
 * Formule booléenne de prédicats : les termes sont compilés par un {@link IPredicateFactory} (qui lit son terme à partir de la
 * position courante) et se combinent par '|' (ou), '&amp;' (et, lie plus fort), '!' (non) et parenthèses. Ex :
 * <code>isFolder | srcUriMatch('.*\.xml') &amp; !isFile</code>.
 */
public class PredicateFormula {

  /**
   * @return le prédicat de la formule, null si pFormula est null.
   * @throws ScException si la formule est mal formée.
   */
  public static <E> IPredicate<E> compileFormula(String pFormula, IPredicateFactory<E> pFactory) {
    // Grammar: or := and ('|' and)*, and := not ('&' not)*, not := '!' not | '(' or ')' | term. So
    // a | b & c reads as a | (b & c).
    if (pFormula == null) return null;
    MutableInt vOffset = new MutableInt(0);
    IPredicate<E> vResult = parseOr(pFormula, vOffset, pFactory);
    PredicateUtils.eatWhiteSpace(pFormula, vOffset, pFormula.length());
    // Anything left after the outermost expression is an error rather than being ignored, for
    // example an unmatched ')' or a term with no operator before it.
    if (vOffset.fValue < pFormula.length()) throw new ScException("Unexpected character '" + pFormula.charAt(vOffset.fValue) + "' at offset " + vOffset + " in : " + pFormula);
    return vResult;
  }

  protected static <E> IPredicate<E> parseOr(String pExp, MutableInt pOffset, IPredicateFactory<E> pFactory) {
    IPredicate<E> vLeft = parseAnd(pExp, pOffset, pFactory);
    while (accept(pExp, pOffset, '|')) {
      // The loop builds a left-nested chain, so a|b|c is (a|b)|c, evaluated left to right and
      // stopping at the first true.
      final IPredicate<E> vA = vLeft;
      final IPredicate<E> vB = parseAnd(pExp, pOffset, pFactory);
      vLeft = new IPredicate<E>() {
        @Override
        public boolean match(E pEntry) {
          return vA.match(pEntry) || vB.match(pEntry);
        }
      };
    }
    return vLeft;
  }

  protected static <E> IPredicate<E> parseAnd(String pExp, MutableInt pOffset, IPredicateFactory<E> pFactory) {
    IPredicate<E> vLeft = parseNot(pExp, pOffset, pFactory);
    while (accept(pExp, pOffset, '&')) {
      final IPredicate<E> vA = vLeft;
      final IPredicate<E> vB = parseNot(pExp, pOffset, pFactory);
      vLeft = new IPredicate<E>() {
        @Override
        public boolean match(E pEntry) {
          return vA.match(pEntry) && vB.match(pEntry);
        }
      };
    }
    return vLeft;
  }

  protected static <E> IPredicate<E> parseNot(String pExp, MutableInt pOffset, IPredicateFactory<E> pFactory) {
    if (accept(pExp, pOffset, '!')) {
      // The recursion allows stacked negations, so !!a matches like a.
      final IPredicate<E> vA = parseNot(pExp, pOffset, pFactory);
      return new IPredicate<E>() {
        @Override
        public boolean match(E pEntry) {
          return !vA.match(pEntry);
        }
      };
    }
    if (accept(pExp, pOffset, '(')) {
      IPredicate<E> vA = parseOr(pExp, pOffset, pFactory);
      if (!accept(pExp, pOffset, ')')) throw new ScException("')' expected at offset " + pOffset + " in : " + pExp);
      return vA;
    }
    // Terme : lu par la fabrique, pOptions = fin de l'expression.
    return pFactory.compilePredicate(pExp, pOffset, pExp.length());
  }

  protected static boolean accept(String pExp, MutableInt pOffset, char pChar) {
    PredicateUtils.eatWhiteSpace(pExp, pOffset, pExp.length());
    // The character is consumed only when it matches. A failed accept only moves the offset past
    // the whitespace.
    if (pOffset.fValue < pExp.length() && pExp.charAt(pOffset.fValue) == pChar) {
      pOffset.fValue++;
      return true;
    }
    return false;
  }
}
