/*
 * Checks PredicateFormula.compileFormula with a factory that turns each term into a substring test
 * on the entry. The tests cover '&' binding before '|', negation, parentheses, quoted parameters
 * with doubled quotes, a null formula giving null, and the refusal of malformed formulas.
 */
package eu.velvevo.commons.util.collections;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.commons.util.lang.ScException;

import java.util.List;

import org.junit.jupiter.api.Test;

class PredicateFormulaTest {

  /** Terms: a word = the entry contains it; has('x', "y") = contains all its parameters. */
  static final IPredicateFactory<String> FACTORY = (pExp, pPos, pEnd) -> {
    PredicateUtils.eatWhiteSpace(pExp, pPos, pEnd);
    String vWord = PredicateUtils.getWord(pExp, pPos, pEnd).toString();
    if (vWord.equals("has")) {
      List<CharSequence> vParams = PredicateUtils.getParams(pExp, pPos, pEnd);
      return pEntry -> vParams.stream().allMatch(p -> pEntry.contains(p));
    }
    // An empty word means no term starts at the position, as at the end of "a &"; throwing here is
    // what makes such a formula refused.
    if (vWord.isEmpty()) throw new ScException("word expected");
    return pEntry -> pEntry.contains(vWord);
  };

  static boolean eval(String pFormula, String pEntry) {
    return PredicateFormula.compileFormula(pFormula, FACTORY).match(pEntry);
  }

  @Test
  void andBindsTighterThanOrNotAndParentheses() {
    // Traced: "a | b & c" groups as a | (b & c), so the entry "a" matches through its left side
    // alone; the parentheses on the next line make c required and the match fails.
    assertTrue(eval("a | b & c", "a"));
    assertFalse(eval("(a | b) & c", "a"));
    assertTrue(eval("!a & b", "b"));
    assertFalse(eval("!(a | b)", "xb"));
    assertTrue(eval(" has('it''s', \"x,y\") ", "it's x,y"));
    assertFalse(eval("has('a', b)", "a"));
    assertNull(PredicateFormula.compileFormula(null, FACTORY));
  }

  @Test
  void malformedFormulasAreRefused() {
    assertThrows(ScException.class, () -> eval("(a | b", "a"));
    assertThrows(ScException.class, () -> eval("a b", "a"));
    assertThrows(ScException.class, () -> eval("a &", "a"));
    assertThrows(ScException.class, () -> eval("has('a'", "a"));
  }
}
