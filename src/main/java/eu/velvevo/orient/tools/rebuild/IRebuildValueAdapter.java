/*
 * Hook through which a record value takes part in a rebuild.
 */
package eu.velvevo.orient.tools.rebuild;

import eu.velvevo.orient.recordstruct.IValue;

public interface IRebuildValueAdapter {
  public void rebuildValue(Rebuild pRebuildProcess, IValue<?> pValue);
}
