package eu.velvevo.wsp.service.comment;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * OriPath.updatePath: a path follows the deletion of the sibling just before it.
 */
class OriPathUpdateTest {

  @Test
  void deletingThePrecedingSiblingShiftsThePathBack() throws Exception {
    OriPath vPath = new OriPath("@/item.xml@0/1/3");
    // Deleting sibling 2 under 0/1 moves sibling 3 down to index 2, so 0/1/3 becomes 0/1/2.
    assertTrue(vPath.updatePath(CommentAction.sDELETE, new OriPath("@/item.xml@0/1/2")));
    assertEquals("0/1/2", vPath.getRelativePathAsString());
  }
}
