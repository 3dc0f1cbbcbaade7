/*
 * Turns search expressions into executable expressions by testing the expression's exact runtime
 * class and building the matching ExecExp. Each ExecExp is constructed with this executor and then
 * initialised from the expression and the make context, and init's result is returned. Classes it
 * does not list give null. It reports that it never coalesces with another executor and is not
 * optimised for logical expressions. It has no instance fields, so the single DEFAULT_IMPL can be
 * shared.
 */
package com.velvevo.src.search.impl;

import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.exp.All;
import com.velvevo.src.search.exp.And;
import com.velvevo.src.search.exp.DrfStates;
import com.velvevo.src.search.exp.DrvDefaultContentAxis;
import com.velvevo.src.search.exp.DrvStates;
import com.velvevo.src.search.exp.LastModif;
import com.velvevo.src.search.exp.LastUser;
import com.velvevo.src.search.exp.LifeCycleStates;
import com.velvevo.src.search.exp.Not;
import com.velvevo.src.search.exp.OccurencesSubExp;
import com.velvevo.src.search.exp.Or;
import com.velvevo.src.search.exp.Path;
import com.velvevo.src.search.exp.RegexpUri;
import com.velvevo.src.search.exp.RootFolder;
import com.velvevo.src.search.exp.TreeLastModif;
import com.velvevo.src.search.impl.execexp.AndExecExp;
import com.velvevo.src.search.impl.execexp.DrfStatesExecExp;
import com.velvevo.src.search.impl.execexp.DrvDefaultContentAxisExecExp;
import com.velvevo.src.search.impl.execexp.DrvStatesExecExp;
import com.velvevo.src.search.impl.execexp.LastModifExecExp;
import com.velvevo.src.search.impl.execexp.LastUserExecExp;
import com.velvevo.src.search.impl.execexp.LifeCycleStatesExecExp;
import com.velvevo.src.search.impl.execexp.NotExecExp;
import com.velvevo.src.search.impl.execexp.OccurencesSubExpExecExp;
import com.velvevo.src.search.impl.execexp.OrExecExp;
import com.velvevo.src.search.impl.execexp.PathExecExp;
import com.velvevo.src.search.impl.execexp.RegexpUriExecExp;
import com.velvevo.src.search.impl.execexp.RootFolderExecExp;

public class DefaultExecutor implements ISearchExecutor {

  /**
   * Shared instance; safe to reuse because the class keeps no per-call state.
   */
  public static final DefaultExecutor DEFAULT_IMPL = new DefaultExecutor();
  
  @Override
  public boolean isCoalescable(ISearchExecutor pOtherExecutor, ISearchExp pExp, IMakeExecutableExpContext pMakeContext) {
    // Always false, whatever the other executor or expression, so expressions are never merged
    // with another executor's.
    return false;
  }

  @Override
  public boolean isOptimizedForLogicalExp() {
    // Always false: logical expressions get no special handling from this executor.
    return false;
  }
  
  @Override
  public ISearchExecutableExp makeExecutableExp(ISearchExp pExp, IMakeExecutableExpContext pMakeContext) throws Exception {
    // Can return null when the expression's class is not one handled below.
    return newDefaultExecutableExp(pExp, pMakeContext);
  }
  
  /**
   * Returns null if the expression is not handled by this executor.
   */
  @SuppressWarnings("unchecked")
  public ISearchExecutableExp newDefaultExecutableExp(ISearchExp pExp, IMakeExecutableExpContext pMakeContext) throws Exception {
    // The raw Class type is why unchecked warnings are suppressed; comparing with == means a
    // subclass of, for example, And does not match any branch and the method returns null.
    Class vClass = pExp.getClass();
    // Two executable types serve more than one expression class: All is initialised into a
    // RootFolderExecExp and TreeLastModif into a LastModifExecExp, through the init overloads
    // taking those types.
    if (vClass == And.class) return new AndExecExp(this).init((And) pExp, pMakeContext);
    else if (vClass == Or.class) return new OrExecExp(this).init((Or) pExp, pMakeContext);
    else if (vClass == Not.class) return new NotExecExp(this).init((Not) pExp, pMakeContext);
    else if (vClass == RootFolder.class) return new RootFolderExecExp(this).init((RootFolder) pExp, pMakeContext);
    else if (vClass == Path.class) return new PathExecExp(this).init((Path) pExp, pMakeContext);
    else if (vClass == All.class) return new RootFolderExecExp(this).init((All) pExp, pMakeContext);
    else if (vClass == RegexpUri.class) return new RegexpUriExecExp(this).init((RegexpUri) pExp, pMakeContext);
    else if (vClass == OccurencesSubExp.class) return new OccurencesSubExpExecExp(this).init((OccurencesSubExp) pExp, pMakeContext);
    else if (vClass == LastModif.class) return new LastModifExecExp(this).init((LastModif) pExp, pMakeContext);
    else if (vClass == LastUser.class) return new LastUserExecExp(this).init((LastUser) pExp, pMakeContext);
    else if (vClass == TreeLastModif.class) return new LastModifExecExp(this).init((TreeLastModif) pExp, pMakeContext);
    else if (vClass == DrvStates.class) return new DrvStatesExecExp(this).init((DrvStates) pExp, pMakeContext);
    else if (vClass == DrfStates.class) return new DrfStatesExecExp(this).init((DrfStates) pExp, pMakeContext);
    else if (vClass == DrvDefaultContentAxis.class) return new DrvDefaultContentAxisExecExp(this).init((DrvDefaultContentAxis) pExp, pMakeContext);
    else if (vClass == LifeCycleStates.class) return new LifeCycleStatesExecExp(this).init((LifeCycleStates) pExp, pMakeContext);
    else return null;
  }
  
}
