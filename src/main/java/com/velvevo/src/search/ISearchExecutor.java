/*
 * Turns an ISearchExp into an ISearchExecutableExp. isCoalescable asks whether another executor's
 * work can be merged for an expression. The nested context tracks enclosing expressions through
 * pushExp and popExp.
 */
package com.velvevo.src.search;

import java.util.Iterator;
import java.util.List;

/**
 * Compilateur pour une {@link ISearchExp}.
 *
 */
public interface ISearchExecutor{
  boolean isCoalescable(ISearchExecutor pOther, ISearchExp pExp, IMakeExecutableExpContext pContext) throws Exception;
  boolean isOptimizedForLogicalExp();
  ISearchExecutableExp makeExecutableExp(ISearchExp pExp, IMakeExecutableExpContext pContext) throws Exception;
  
  public interface IMakeExecutableExpContext{
    ISearchRequestCompiled getCompiledRequest();
    List<ISearchExecutor> getExecutors();
    Iterator<ISearchExp> iterateReducingScope();
    void pushExp(ISearchExp pExp);
    void popExp();
  }
}
