package eu.velvevo.wspodb.manager.reposprops;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.orient.engine.DbDriver;
import eu.velvevo.wspodb.config.WspDbDriverLoader;
import eu.velvevo.wspodb.config.WspOdbSchema;

import org.junit.jupiter.api.Test;

class ReposPropertiesMgrTest {

  /** A name set and saved as the first use of the manager is stored, and read back after the driver is reopened. */
  @Test
  void nameSetAndSavedBeforeAnyGetterIsStored() {
    DbDriver vDriver = WspDbDriverLoader.createWspDbDriver("reposPropsTest", "local-sc:target/data/odb/reposPropsTest");
    try {
      ReposPropertiesMgr vMgr = vDriver.getManager(WspOdbSchema.MGRKEY_REPOSPROPERTIES);
      vMgr.setReposName("myRepos");
      vMgr.save();
      assertEquals("myRepos", vMgr.getReposName());
      vDriver.close();
      assertEquals("myRepos", vMgr.getReposName());
    } finally {
      vDriver.delete();
    }
  }
}
