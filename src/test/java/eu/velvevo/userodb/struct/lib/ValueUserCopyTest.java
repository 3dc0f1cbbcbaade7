/*
 * Checks that copyFrom with the forDuplicate objective carries a user's email and disabled status
 * over to a freshly made ValueUser.
 */
package eu.velvevo.userodb.struct.lib;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.orient.recordstruct.IValue.CopyObjective;

import org.junit.jupiter.api.Test;

class ValueUserCopyTest {

  /** A copied user keeps its email and its disabled status. */
  @Test
  void copyKeepsEmailAndStatus() {
    ValueUser vFrom = new ValueUser();
    vFrom.setEmail("dave@example.org");
    vFrom.setStatus(ValueUserGroupAbstract.USERSTATUS_DISABLED);
    ValueUser vTo = new ValueUser();
    vTo.copyFrom(vFrom, CopyObjective.forDuplicate);
    assertEquals("dave@example.org", vTo.getEmail());
    assertTrue(vTo.isDisabled());
  }
}
