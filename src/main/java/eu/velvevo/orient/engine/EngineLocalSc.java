/*
 * Plugs StorageLocalSc into engine lookup under the name "local-sc". createStorage passes the
 * database name as both the storage name and its file path, with the mode read from the
 * configuration map.
 */
package eu.velvevo.orient.engine;

import com.orientechnologies.orient.core.engine.OEngineAbstract;
import com.orientechnologies.orient.core.storage.OStorage;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.File;
import java.util.Map;

public class EngineLocalSc extends OEngineAbstract {
  /** Engine name. */
  public static final String NAME = "local-sc";

  public OStorage createStorage(String pDbName, Map<String, String> pConfiguration) {
    try {
      return new StorageLocalSc(pDbName, pDbName, getMode(pConfiguration));
    } catch (Exception e) {
      // The absolute working directory is added to the message because a relative database name is
      // resolved against it.
      throw new TunneledException(
        LogMgr.addMessage(e, "Error on opening database: %s. Current location is: %s", pDbName, new File(".").getAbsolutePath()));
    }
  }

  public String getName() {
    return NAME;
  }

  public boolean isShared() {
    return true;
  }

}
