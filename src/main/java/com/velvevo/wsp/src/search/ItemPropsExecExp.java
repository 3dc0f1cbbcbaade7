/*
 * Turns an item-property search expression into a tree of Clause objects, then wraps that tree in
 * a predicate that hands each row to its item type's property-search module. match() calls
 * buildClause once per search context. That call evaluates constant operands up front, turns every
 * Not into a flipped expected result on its operand, and links And/Or members into a chain through
 * fNext. For each row, ItemPropsPredicate finds the item, its item type and that type's
 * IModuleSearchProps. It then passes the whole clause tree and the row to the module's match.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.And;
import com.velvevo.src.search.exp.Not;
import com.velvevo.src.search.exp.Or;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.base.ExpPropNameMultiValBase;
import com.velvevo.src.search.helpers.util.ObjectConverter;
import com.velvevo.src.search.helpers.util.OperatorNumbers;
import com.velvevo.wsp.src.search.exp.ItemPropsDate;
import com.velvevo.wsp.src.search.exp.ItemPropsNumber;
import com.velvevo.wsp.src.search.exp.ItemPropsRegexp;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.module.search.IModuleSearchProps;
import eu.velvevo.wsp.objecttype.IItemType;

import java.util.regex.Pattern;

public class ItemPropsExecExp extends ExecutableExpBase {

  /**
   * Parse l'expression en clause utilisable efficacement par le module que l'on recherche
   */
  public abstract static class Clause {

    /**
     * Next sibling in the parent And or Or chain; null for the last member and for a clause built
     * at the top level.
     */
    protected Clause fNext;

    /**
     * Outcome the row must produce for this clause to count as met; false when an odd number of
     * Not wrappers enclosed the expression, e.g. Not(Not(x)) leaves it true.
     */
    protected boolean fAttemptedResult;

    public Clause(boolean pAttemptedResult) {
      fAttemptedResult = pAttemptedResult;
    }

    public Clause getNext() {
      return fNext;
    }

    public boolean getAttemptedResult() {
      return fAttemptedResult;
    }

    /**
     * Base answer is null; only property clauses override it to return their multi-valued mode.
     */
    public ExpPropNameMultiValBase.MultiValued getMultiValued() {
      return null;
    }

  }

  /**
   * Clause de propriété contenant des infos en commun avec les autres types de prop
   */
  public abstract static class ClauseProp extends Clause {

    protected ExpPropNameMultiValBase.MultiValued fMultiValued;

    protected String fPropName;

    public ClauseProp(ExpPropNameMultiValBase pExp, boolean pMatchValue, ISearchContext.ISearchContextInternal pContext) throws Exception {
      super(pMatchValue);
      // The property name is evaluated once here, so only names whose cost hint is not above zero
      // are accepted; any other raises ScException.
      if (pExp.getPropName().getCostFuncHint() > 0) throw new ScException("Not implemented");
      fPropName = pExp.getPropName().evaluate(pContext).toString();
      fMultiValued = pExp.getMultiValued();
    }

    @Override
    public ExpPropNameMultiValBase.MultiValued getMultiValued() {
      return fMultiValued;
    }

    public String getPropName() {
      return fPropName;
    }
  }

  /**
   * Representation d'un AND en clause
   */
  public static class ClauseAnd extends Clause {

    protected Clause fFirstChild;

    /**
     * Members are built in expression order and chained via fNext, so getFirstChild then repeated
     * getNext visits them in that order; an And with no members leaves fFirstChild null. Each
     * member is built expecting true, and any negation of the whole And is held only in its own
     * fAttemptedResult.
     */
    public ClauseAnd(And pExp, boolean pMatchValue, ISearchContext.ISearchContextInternal pContext) throws Exception {
      super(pMatchValue);
      Clause vPrevious = null;
      for (ISearchExp vSubExp : pExp.getMembers()) {
        if (vPrevious == null) {
          vPrevious = fFirstChild = buildClause(vSubExp, true, pContext);
        } else {
          vPrevious.fNext = buildClause(vSubExp, true, pContext);
          vPrevious = vPrevious.fNext;
        }
      }
    }

    public Clause getFirstChild() {
      return fFirstChild;
    }
  }

  /**
   * Representation d'un OR en clause
   */
  public static class ClauseOr extends Clause {

    protected Clause fFirstChild;

    /**
     * Same chaining as ClauseAnd: members linked in order through fNext, each built expecting
     * true, and an empty Or leaves fFirstChild null.
     */
    public ClauseOr(Or pExp, boolean pMatchValue, ISearchContext.ISearchContextInternal pContext) throws Exception {
      super(pMatchValue);
      Clause vPrevious = null;
      for (ISearchExp vSubExp : pExp.getMembers()) {
        if (vPrevious == null) {
          vPrevious = fFirstChild = buildClause(vSubExp, true, pContext);
        } else {
          vPrevious.fNext = buildClause(vSubExp, true, pContext);
          vPrevious = vPrevious.fNext;
        }
      }
    }

    public Clause getFirstChild() {
      return fFirstChild;
    }
  }

  /**
   * Représentation d'une prop regexp en clause
   */
  public static class ClauseRegexp extends ClauseProp {

    protected Pattern fRegexp;

    public ClauseRegexp(ItemPropsRegexp pExp, boolean pMatchValue, ISearchContext.ISearchContextInternal pContext) throws Exception {
      super(pExp, pMatchValue, pContext);
      // Like the property name, the regexp must have a cost hint not above zero; it is evaluated
      // and compiled through ObjectConverter.getPattern once per match() call.
      if (pExp.getRegexp().getCostFuncHint() > 0) throw new ScException("Not implemented");
      fRegexp = ObjectConverter.getPattern(pExp.getRegexp().evaluate(pContext));
    }

    public Pattern getRegexp() {
      return fRegexp;
    }
  }

  /**
   * Représentation d'une prop number en clause
   */
  public static class ClauseNumber extends ClauseProp {

    protected String fOp;

    protected double fValue;

    public ClauseNumber(ItemPropsNumber pExp, boolean pMatchValue, ISearchContext.ISearchContextInternal pContext) throws Exception {
      super(pExp, pMatchValue, pContext);
      // The operator string is kept as given, while the operand is evaluated and converted to a
      // double here, once per match() call.
      if (pExp.getValue().getCostFuncHint() > 0) throw new ScException("Not implemented");
      fOp = pExp.getOperator();
      fValue = ObjectConverter.getDouble(pExp.getValue().evaluate(pContext));
    }

    public String getOp() {
      return fOp;
    }

    public double getValue() {
      return fValue;
    }
  }

  /**
   * Représentation d'une prop date en clause
   */
  public static class ClauseDate extends ClauseProp {

    protected String fOp;

    protected ISearchFunction fValue;

    public ClauseDate(ItemPropsDate pExp, boolean pMatchValue, ISearchContext.ISearchContextInternal pContext) throws Exception {
      super(pExp, pMatchValue, pContext);
      fOp = pExp.getOperator();
      // Unlike the regexp and number clauses, a dynamic date value is accepted rather than
      // rejected; getValue then returns the original function, so callers may receive either form.
      if (pExp.getValue().getCostFuncHint() > 0) {
        // Si valeur dynamique => tant pis l'optimisation ne servira à rien
        fValue = pExp.getValue();
      } else {
        // Si la valeur est figée à priori, alors on va optimisée la cmp des val.
        fValue = OperatorNumbers.getFuncLong(fOp, pExp.getValue().evaluate(pContext));
      }
    }

    public String getOp() {
      return fOp;
    }

    public ISearchFunction getValue() {
      return fValue;
    }
  }

  /**
   * Le prédicat vérifiant avec les clauses chaque entrée du flux
   */
  public class ItemPropsPredicate implements ISearchPredicate {

    /**
     * Root of the clause tree, built for one search context and reused for every row it tests.
     */
    protected Clause fClause;

    public ItemPropsPredicate(Clause pClause) {
      fClause = pClause;
    }

    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      try {
        // Rows without the item aspect, without an item type or without a search-props module
        // return the negation of the expected result, so they are kept only under an odd number of
        // Not wrappers.
        IItem vItem = pEntry.getSrcNode().getAspect(IWspSrc.ITEM_ASPECT_TYPE);
        // si l'entrée n'a pas d'aspect item
        if (vItem == null) return !fClause.getAttemptedResult();
        IItemType vItemType = vItem.getWorkspace().hGetItemType(vItem.getUriSs());
        // si le type d'item n'est pas dispo
        if (vItemType == null) return !fClause.getAttemptedResult();
        IModuleSearchProps vModule = (IModuleSearchProps) vItemType.getModuleByClass(IModuleSearchProps.class);
        // Si le type d'item n'a pas de module de gestion de recherche de prop => idem ci-dessus
        if (vModule == null) return !fClause.getAttemptedResult();
        // The module receives the whole tree and the row, and its answer is returned unchanged; no
        // comparison with fAttemptedResult happens here.
        return vModule.match(vItem, fClause, pEntry);
      } catch (Exception e) {
        // Any failure is logged and the row is rejected with false, whatever the expected result.
        LogMgr.publishException(e);
      }
      return false;
    }

    // Le cout d'un itemprop croise les doigts.
    @Override
    public int getCostHint() {
      // Higher than the 2 and 3 returned by the signature, status and source-type predicates.
      return 10;
    }

  }

  /**
   * L'expression initiale
   */
  protected ISearchExp fExp;

  public ItemPropsExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  /**
   * Must run before match, which reads fExp.
   */
  public ISearchExecutableExp init(ISearchExp pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fExp = pExp;
    return this;
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
    // The tree is rebuilt on each call because its operands are evaluated against pContext.
    Clause vClause = buildClause(fExp, matchValue(), pContext);
    return new ItemPropsPredicate(vClause);
  }

  /**
   * Construit la clause correspondant à l'expression
   */
  protected static Clause buildClause(ISearchExp pExp, boolean pMatchValue, ISearchContext.ISearchContextInternal pContext) throws Exception {
    // Dispatch compares exact classes, so a subclass of any listed expression type falls through
    // to the final ScException.
    Class vClass = pExp.getClass();
    if (vClass == ItemPropsRegexp.class) {
      return new ClauseRegexp((ItemPropsRegexp)pExp, pMatchValue, pContext);
    }
    if (vClass == ItemPropsNumber.class) {
      return new ClauseNumber((ItemPropsNumber)pExp, pMatchValue, pContext);
    }
    if (vClass == ItemPropsDate.class) {
      return new ClauseDate((ItemPropsDate)pExp, pMatchValue, pContext);
    }
    if (vClass == And.class) {
      return new ClauseAnd((And)pExp, pMatchValue, pContext);
    }
    if (vClass == Or.class) {
      return new ClauseOr((Or)pExp, pMatchValue, pContext);
    }
    if (vClass == Not.class) {
      // Not produces no clause of its own: it flips the expected result and builds its operand, so
      // Not(Not(e)) yields the clause of e expecting pMatchValue.
      return buildClause(((Not)pExp).getSubExp(), !pMatchValue, pContext);
    }
    throw new ScException("Exp unkonwn : " + pExp.getIdExp());
  }

}
