/*
 * Hook through which a database manager takes part in a rebuild.
 */
package eu.velvevo.orient.tools.rebuild;

import eu.velvevo.orient.manager.IDbManager;

public interface IRebuildManagerAdapter {
  public void rebuildManager(Rebuild pRebuildProcess,IDbManager pManager);
}
