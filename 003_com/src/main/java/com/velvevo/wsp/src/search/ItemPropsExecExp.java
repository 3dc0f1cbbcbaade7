/*
 * Builds a tree of clauses from a search expression that tests item properties, then hands that
 * tree to each item type's property-search module to decide whether a result row matches. match()
 * builds a fresh tree on each call through buildClause, which evaluates the operand functions once
 * against the search context. Not nodes become no clause of their own; they flip the expected
 * result passed down. And and Or nodes keep their members as a singly linked list starting at the
 * first child. The predicate then looks up the row's item, item type and module, and passes the
 * whole tree to that module.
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
  protected ISearchExp fExp;

  /*
   * Exemple de la construction d'un arbre de clause pour un : (A && B) || (C && D)
   *
   * -- clauseOr -> premierclause => clauseAnd1 -> premierclause => clauseA -> clauseB -> clauseAnd2 => clauseC -> clauseD
   */
  public abstract static class Clause {
    protected Clause fNext = null; // Pour constituer une liste de clauses (decoupé en tranches lors des and/or)
    /**
     * Result the clause expects when its test holds; a Not around the clause turns true into
     * false.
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
     * Only property clauses carry a multi-valued mode, so And and Or clauses report null.
     */
    public ExpPropNameMultiValBase.MultiValued getMultiValued() {
      return null;
    }
  }

  public abstract static class ClauseProp extends Clause {
    protected ExpPropNameMultiValBase.MultiValued fMultiValued;
    protected String fPropName;

    public ClauseProp(ExpPropNameMultiValBase pExp, boolean pMatchValue, ISearchContext.ISearchContextInternal pContext) throws Exception {
      super(pMatchValue);
      // A property-name function whose cost hint is above zero is rejected. Otherwise the name is
      // evaluated once, here, to a plain string.
      if (pExp.getPropName().getCostFuncHint() > 0) throw new ScException("Not implemented");
      else {
        fPropName = pExp.getPropName().evaluate(pContext).toString();
        fMultiValued = pExp.getMultiValued();
      }
    }

    @Override
    public ExpPropNameMultiValBase.MultiValued getMultiValued() {
      return fMultiValued;
    }

    public String getPropName() {
      return fPropName;
    }
  }

  public static class ClauseAnd extends Clause {
    protected Clause fFirstChild; // Première clause de la liste des membres.

    public ClauseAnd(And pExp, boolean pMatchValue, ISearchContext.ISearchContextInternal pContext) throws Exception {
      super(pMatchValue);
      Clause vPrevious = null;
      for (ISearchExp vSubExp : pExp.getMembers()) {
        // The first member becomes fFirstChild and each later one is chained through the previous
        // member's fNext. Each member is built with expected result true, so the group's own
        // expected result is kept only on this clause. A Not member still flips its own value to
        // false.
        if (vPrevious == null) vPrevious = fFirstChild = buildClause(vSubExp, true, pContext);
        else vPrevious = vPrevious.fNext = buildClause(vSubExp, true, pContext);
      }
    }

    public Clause getFirstChild() {
      return fFirstChild;
    }
  }

  public static class ClauseOr extends Clause {
    protected Clause fFirstChild; // Première clause de la liste des membres.

    public ClauseOr(Or pExp, boolean pMatchValue, ISearchContext.ISearchContextInternal pContext) throws Exception {
      super(pMatchValue);
      Clause vPrevious = null;
      for (ISearchExp vSubExp : pExp.getMembers()) {
        // Same linking as in ClauseAnd; only the class tells the module to combine the list as a
        // disjunction.
        if (vPrevious == null) vPrevious = fFirstChild = buildClause(vSubExp, true, pContext);
        else vPrevious = vPrevious.fNext = buildClause(vSubExp, true, pContext);
      }
    }

    public Clause getFirstChild() {
      return fFirstChild;
    }
  }

  public static class ClauseRegexp extends ClauseProp {
    protected Pattern fRegexp;

    public ClauseRegexp(ItemPropsRegexp pExp, boolean pMatchValue, ISearchContext.ISearchContextInternal pContext) throws Exception {
      super(pExp, pMatchValue, pContext);
      // The property name is resolved by the superclass constructor before the pattern is checked.
      // A costly pattern function throws, and a cheap one is converted to a Pattern once.
      if (pExp.getRegexp().getCostFuncHint() > 0) throw new ScException("Not implemented");
      else {
        fRegexp = ObjectConverter.getPattern(pExp.getRegexp().evaluate(pContext));
      }
    }

    public Pattern getRegexp() {
      return fRegexp;
    }
  }

  public static class ClauseNumber extends ClauseProp {
    protected String fOp;
    protected double fValue;

    public ClauseNumber(ItemPropsNumber pExp, boolean pMatchValue, ISearchContext.ISearchContextInternal pContext) throws Exception {
      super(pExp, pMatchValue, pContext);
      if (pExp.getValue().getCostFuncHint() > 0) throw new ScException("Not implemented");
      else {
        fOp = pExp.getOperator();
        // The operator string is kept as given and the operand is converted to a double once per
        // clause.
        fValue = ObjectConverter.getDouble(pExp.getValue().evaluate(pContext));
      }
    }

    public String getOp() {
      return fOp;
    }

    public double getValue() {
      return fValue;
    }
  }

  public static class ClauseDate extends ClauseProp {
    protected String fOp;
    protected ISearchFunction fValue;

    public ClauseDate(ItemPropsDate pExp, boolean pMatchValue, ISearchContext.ISearchContextInternal pContext) throws Exception {
      super(pExp, pMatchValue, pContext);
      fOp = pExp.getOperator();
      // Unlike the other clauses, a date operand with a cost hint above zero is kept as the
      // unevaluated function instead of throwing.
      if (pExp.getValue().getCostFuncHint() > 0) {
        fValue = pExp.getValue();
      } else {
        // A cheap operand is evaluated now and passed with the operator to
        // OperatorNumbers.getFuncLong, which returns the function stored in place of the raw
        // value.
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

  public ItemPropsExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public ISearchExecutableExp init(ISearchExp pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fExp = pExp;
    return this;
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
    // matchValue() seeds the top clause's expected result, so a negated expression starts the tree
    // with false.
    Clause vClause = buildClause(fExp, matchValue(), pContext);
    return new ItemPropsPredicate(vClause);
  }

  // ----------------------------------------------------------------------------------------------
  // Construction de simples clauses (simples <-> la clause attend une valeur) à partir des exps.
  // ----------------------------------------------------------------------------------------------

  protected static Clause buildClause(ISearchExp pExp, boolean pMatchValue, ISearchContext.ISearchContextInternal pContext) throws Exception {
    Class vClass = pExp.getClass();
    // The test uses exact class equality, so a subclass of one of these expressions falls through
    // to the exception.
    if (vClass == ItemPropsRegexp.class) return new ClauseRegexp((ItemPropsRegexp) pExp, pMatchValue, pContext);
    else if (vClass == ItemPropsNumber.class) return new ClauseNumber((ItemPropsNumber) pExp, pMatchValue, pContext);
    else if (vClass == ItemPropsDate.class) return new ClauseDate((ItemPropsDate) pExp, pMatchValue, pContext);
    else if (vClass == And.class) return new ClauseAnd((And) pExp, pMatchValue, pContext);
    else if (vClass == Or.class) return new ClauseOr((Or) pExp, pMatchValue, pContext);
    else if (vClass == Not.class) return buildClause(((Not) pExp).getSubExp(), !pMatchValue, pContext);
    else throw new ScException("Exp unkonwn : " + pExp.getIdExp());
  }

  public class ItemPropsPredicate implements ISearchPredicate {
    protected Clause fClause;

    public ItemPropsPredicate(Clause pClause) {
      fClause = pClause;
    }

    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      try {
        IItem vItem = pEntry.getSrcNode().getAspect(IWspSrc.ITEM_ASPECT_TYPE);
        // Each missing link (item, item type or search module) counts as the clause not holding.
        // That gives false for a plain clause and true for a negated one.
        if (vItem == null) { return !fClause.getAttemptedResult(); }
        IItemType vItemType = vItem.getItemType();
        if (vItemType == null) { return !fClause.getAttemptedResult(); }
        IModuleSearchProps vModule = (IModuleSearchProps) vItemType.getModuleByClass(IModuleSearchProps.class);
        if (vModule == null) { return !fClause.getAttemptedResult(); }
        // The module receives the full clause tree and the row and returns the final answer.
        return vModule.match(vItem, fClause, pEntry);
      } catch (Exception e) {
        LogMgr.publishException(e);
        // Any exception is logged and the row is rejected, whatever the expected result.
        return false;
      }
    }

    @Override
    public int getCostHint() {
      // Fixed cost hint; it is lower than the 300 used by the full-text and XPath predicates.
      return 10;
    }
  }

}
