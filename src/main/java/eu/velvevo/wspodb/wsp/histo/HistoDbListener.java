/*
 * On database creation, adds the physical "histo" cluster if it is absent, the name newHistoEntry
 * passes to newRecord; deletion needs no action.
 */
package eu.velvevo.wspodb.wsp.histo;

import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.storage.OStorage;

import eu.velvevo.orient.IDbLifeCycleListener;

public class HistoDbListener implements IDbLifeCycleListener {

   @Override
   public void onCreate(ODatabase pDatabase) {      
      if(pDatabase.getClusterIdByName("histo") < 0) {
         pDatabase.addCluster("histo", OStorage.CLUSTER_TYPE.PHYSICAL);
      }
   }

   @Override
   public void onDelete(ODatabase pDatabase) {
   }

}
