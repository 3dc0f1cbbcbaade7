/*
 * Covers PermissionMgr lookups across a parent and child manager, the naming of permissions by
 * chain, and system rights. It also covers applyOn restriction, and how RolesSet replaces a role
 * of the same group.
 */
package eu.velvevo.commons.security;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PermissionMgrTest {

  @Test
  void childManagerFindsParentPermissionsAndNamesThemByTheirChain() {
    PermissionMgr vRoot = new PermissionMgr(null);
    IPermission vDo = vRoot.getOrCreate("DO", null);
    PermissionMgr vChild = new PermissionMgr(vRoot);
    // The child creates read under the parent's DO, with 3 system rights.
    IPermission vRead = vChild.getOrCreate("read", vDo, 3);

    // The child returns the parent's DO instance, and the 7 passed here is not applied to it.
    assertSame(vDo, vChild.getOrCreate("DO", null, 7), "a name known to the parent is not created again");
    assertNull(vRoot.getIfExist("read"), "the parent does not see its child's permissions");
    // The name is built from the parent chain, joined with '/'.
    assertEquals("DO/read", vRead.toString());
    assertEquals(3, vRead.getSystemRights());
  }

  @Test
  void applyOnRestrictsOnlyWhenSet() {
    PermissionMgr vMgr = new PermissionMgr(null);
    PermApplyOn vOn = new PermApplyOn("item");
    IPermission vAny = vMgr.getOrCreate("any", null);
    IPermission vItem = vMgr.getOrCreate("onItem", null, vOn);
    assertTrue(vAny.assertApplyOn(vOn));
    assertTrue(vItem.assertApplyOn(vOn));
    // Another PermApplyOn with the same name is refused, so the match goes by instance, not by
    // name.
    assertFalse(vItem.assertApplyOn(new PermApplyOn("item")));
  }

  @Test
  void rolesSetKeepsOneRolePerGroup() {
    RolesSet vRoles = new RolesSet();
    vRoles.add("g:reader");
    vRoles.add("other");
    vRoles.add(":x");
    vRoles.add("g:admin");
    // g:admin replaces g:reader in group g. "other" has no group prefix, and ":x" is kept
    // alongside it.
    assertEquals(java.util.Set.of("g:admin", "other", ":x"), vRoles);
  }
}
