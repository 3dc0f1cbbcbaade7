/*
 * Ensures the database has a 'versions' cluster, where VersionController creates snapshot records.
 */
package eu.velvevo.wspodb.wsp.vers;

import com.orientechnologies.orient.core.db.ODatabase;

import eu.velvevo.orient.IDbLifeCycleListener;

public class VersionDbListener implements IDbLifeCycleListener {

  @Override
  public void onCreate(ODatabase pDatabase) {
    // A negative id means the cluster is absent.
    if (pDatabase.getClusterIdByName("versions") < 0) {
      pDatabase.addPhysicalCluster("versions", "versions", -1);
    }

  }

  @Override
  public void onDelete(ODatabase pDatabase) {
    // Le cluster 'versions' est conservé
  }

}
