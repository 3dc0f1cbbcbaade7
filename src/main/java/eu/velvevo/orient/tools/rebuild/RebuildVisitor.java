/*
 * Passes each visited value, together with the owning Rebuild, to the value's IRebuildValueAdapter
 * when it offers one; values without the adapter are skipped, and the visit always moves on to the
 * next value.
 */
package eu.velvevo.orient.tools.rebuild;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;

public class RebuildVisitor implements IValueVisitor {
  protected Rebuild fRebuildProcess;
  
  public RebuildVisitor(Rebuild pRebuildProcess){
    fRebuildProcess = pRebuildProcess;
  }

  @Override
  public Result visitValue(IValue<?> pValue) {
    IRebuildValueAdapter vRebuild = pValue.getAdapted(IRebuildValueAdapter.class);
    if(vRebuild != null) vRebuild.rebuildValue(fRebuildProcess, pValue);
    return Result.gotoNext;
  }
}
