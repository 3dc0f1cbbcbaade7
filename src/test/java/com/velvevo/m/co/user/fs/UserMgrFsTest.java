package com.velvevo.m.co.user.fs;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.src.fs.basic.FsBasicSystem;

import eu.velvevo.commons.user.IUser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The file user manager stores an account as ac/{account}/acdef.xml and checks its password from the stored digest.
 */
class UserMgrFsTest {

  static UserMgrFs newMgr(Path pRoot) throws Exception {
    UserMgrFs vMgr = new UserMgrFs(null, false, false);
    vMgr.setSrcSystemUsers(new FsBasicSystem().initRoot(pRoot.toAbsolutePath().toString()));
    return vMgr;
  }

  @Test
  void accountsAreStoredInFilesAndAuthenticated() throws Exception {
    // A fresh folder for each run, so no account remains from an earlier one.
    Path vRoot = Files.createDirectories(Path.of("target", "test-data", "usersfs", String.valueOf(System.nanoTime())));
    Map<String, Object> vProps = new HashMap<>();
    vProps.put("password", "pw-erin");
    vProps.put("lastName", "Durand");
    // updateUser answers false here, for an account that did not exist yet.
    assertFalse(newMgr(vRoot).updateUser("erin", vProps));
    assertTrue(Files.exists(vRoot.resolve("ac/erin/acdef.xml")));

    // a second manager reads the account back from its file
    UserMgrFs vMgr = newMgr(vRoot);
    IUser vErin = vMgr.getUser("erin");
    assertEquals("Durand", vErin.getLastName());
    assertTrue(vErin.checkPassword("pw-erin"));
    assertFalse(vErin.checkPassword("wrong"));
    // The count is 1 because the folder is fresh.
    assertEquals(1, vMgr.countAllUsers());
    // users of this manager belong to no group
    assertFalse(vMgr.listUsers(null, new String[] { "g" }, true).hasNext());

    assertTrue(vMgr.deleteUser("erin"));
    // A new manager is used, so the account is read from the files, not kept in memory.
    assertNull(newMgr(vRoot).getUser("erin"));
  }
}
