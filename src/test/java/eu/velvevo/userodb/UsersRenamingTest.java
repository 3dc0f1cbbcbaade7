/*
 * Works on UserOdbMgr directly rather than over HTTP, inside a thread-local session of the "repos"
 * driver that is opened first and always closed in finally. Each test creates accounts with
 * updateUser, builds a RenamingPlan mapping old names to new ones, and applies it through the
 * IUsersRenamable adapter from getAdapted. It then checks that the old name is gone and that the
 * new name keeps the properties and password, and finally deletes the renamed accounts.
 */
package eu.velvevo.userodb;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.commons.user.IUsersRenamable;
import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;
import eu.velvevo.core.service.batch.tasks.RenameUsersTask;
import eu.velvevo.orient.DbDriverProvider;
import eu.velvevo.orient.IDbDriver;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The plan of RenameUsersTask, applied by the user manager's IUsersRenamable, renames the stored account: it logs in under its
 * new name with its password, and no longer under the old one.
 */
class UsersRenamingTest extends WebAppTestBase {

  @Test
  void renamedAccountAuthenticatesUnderItsNewName() throws Exception {
    IDbDriver vDriver = DbDriverProvider.getDbDriver("repos");
    vDriver.openThreadLocalDatabase();
    try {
      UserOdbMgr vMgr = new UserOdbMgr(null, vDriver);
      vMgr.endInit();
      // updateUser on a name that has no account yet creates it, here with a password and a last
      // name.
      vMgr.updateUser("dave", Map.of("password", "pw-dave", "lastName", "Petit"));
      RenameUsersTask.RenamingPlan vPlan = new RenameUsersTask.RenamingPlan();
      vPlan.put("dave", "dan");
      vMgr.getAdapted(IUsersRenamable.class).renameUsers(vPlan);
      // After the rename, getUser returns null for the old name.
      assertNull(vMgr.getUser("dave"));
      assertEquals("Petit", vMgr.getUser("dan").getLastName());
      assertTrue(vMgr.getUser("dan").checkPassword("pw-dave"));
      // The wrong password is still refused, so the renamed account really checks its password.
      assertFalse(vMgr.getUser("dan").checkPassword("wrong"));
      vMgr.deleteUser("dan");
    } finally {
      vDriver.closeThreadLocalDatabase();
    }
  }

  @Test
  void aSecondRenameOnTheSameInstanceFollowsItsOwnPlan() throws Exception {
    IDbDriver vDriver = DbDriverProvider.getDbDriver("repos");
    vDriver.openThreadLocalDatabase();
    try {
      UserOdbMgr vMgr = new UserOdbMgr(null, vDriver);
      vMgr.endInit();
      vMgr.updateUser("eve", Map.of("password", "pw-eve"));
      vMgr.updateUser("fred", Map.of("password", "pw-fred"));
      // A single adapter instance applies both plans below.
      IUsersRenamable vRenaming = vMgr.getAdapted(IUsersRenamable.class);
      RenameUsersTask.RenamingPlan vFirst = new RenameUsersTask.RenamingPlan();
      vFirst.put("eve", "eva");
      vRenaming.renameUsers(vFirst);
      RenameUsersTask.RenamingPlan vSecond = new RenameUsersTask.RenamingPlan();
      vSecond.put("fred", "frank");
      vRenaming.renameUsers(vSecond);
      // The second call renames only the accounts in its own plan: fred becomes frank, while eva
      // from the first plan remains.
      assertNull(vMgr.getUser("fred"));
      assertTrue(vMgr.getUser("frank").checkPassword("pw-fred"));
      assertTrue(vMgr.getUser("eva").checkPassword("pw-eve"));
      vMgr.deleteUser("eva");
      vMgr.deleteUser("frank");
    } finally {
      vDriver.closeThreadLocalDatabase();
    }
  }
}
