package com.velvevo.src.search.helpers.base;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchResultRow;

import eu.velvevo.commons.util.lang.ScException;

import java.util.Comparator;
import java.util.Iterator;

/**
 * Base des activations d'expressions : garde l'executor et le mode de compilation. Par défaut une activation n'est
 * évaluable que par {@link #match(ISearchContext.ISearchContextInternal)}, ne fournit aucune donnée et n'a pas
 * d'ordre naturel.
 */
public abstract class ExecutableExpBase implements ISearchExecutableExp {

  protected ISearchExecutor fExecutor;

  /**
   * Null until compile is called; matchValue then treats it like any mode other than matchFalse.
   */
  protected ISearchExecutableExp.ExecMode fMode = null;

  public ExecutableExpBase(ISearchExecutor pExecutor) {
    fExecutor = pExecutor;
  }

  @Override
  public ISearchExecutor getExecutor() {
    return fExecutor;
  }

  @Override
  public boolean isSearchable() throws Exception {
    // Subclasses that return true here or in isComplementarySearchable must also override search,
    // which throws by default.
    return false;
  }

  @Override
  public boolean isComplementarySearchable() throws Exception {
    return false;
  }

  @Override
  public boolean provideData(String pDataKey) {
    return false;
  }

  @Override
  public void compile(ISearchExecutableExp.ExecMode pMode) throws Exception {
    fMode = pMode;
  }

  @Override
  public ISearchExecutableExp.ExecMode getMode() {
    return fMode;
  }

  /**
   * Valeur que le prédicat doit produire pour retenir une ligne : faux si l'expression est compilée en
   * {@link ISearchExecutableExp.ExecMode#matchFalse}.
   */
  protected boolean matchValue() {
    // Only matchFalse inverts the predicate; null and every other mode keep rows when the
    // predicate is true.
    return fMode != ISearchExecutableExp.ExecMode.matchFalse;
  }

  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) throws Exception {
    // Callers must check isSearchable first, because this default always throws.
    throw new ScException("Expression not searchable: " + getClass().getName());
  }

  @Override
  public Comparator<ISearchResultRow.ISearchResultRowInternal> getNaturalOrder() {
    // Null means there is no natural order to sort or merge results by.
    return null;
  }
}
