/*
 * Turns item property expressions and the logical And, Or and Not expressions into
 * ItemPropsExecExp instances and returns null for every other expression. It answers false to
 * every coalescing query and reports itself as optimized for logical expressions, in line with its
 * accepting And, Or and Not.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.exp.And;
import com.velvevo.src.search.exp.Not;
import com.velvevo.src.search.exp.Or;
import com.velvevo.wsp.src.search.exp.ItemPropsDate;
import com.velvevo.wsp.src.search.exp.ItemPropsNumber;
import com.velvevo.wsp.src.search.exp.ItemPropsRegexp;

public class SearchExecutorItem implements ISearchExecutor {
  
  protected HWorkspaceFs fWsp = null;
  
  public SearchExecutorItem(HWorkspaceFs pWsp) {
    fWsp = pWsp;    
  }
  
  @Override
  public boolean isCoalescable(ISearchExecutor pOtherExecutor, ISearchExp pExp, IMakeExecutableExpContext pMakeContext) throws Exception {
    return false;
  }
  
  @Override
  public boolean isOptimizedForLogicalExp() {
    return true;
  }

  @Override
  public ISearchExecutableExp makeExecutableExp(ISearchExp pExp, IMakeExecutableExpContext pMakeContext) throws Exception {
    // The exact runtime class is tested, so subclasses of the listed expressions are not accepted;
    // null means this executor builds nothing for the expression.
    Class vClass = pExp.getClass();
    if (vClass == ItemPropsRegexp.class || vClass == ItemPropsNumber.class || vClass == ItemPropsDate.class || vClass == And.class || vClass == Or.class || vClass == Not.class) {
      return new ItemPropsExecExp(this).init(pExp, pMakeContext);
    }
    return null;
  }
}
