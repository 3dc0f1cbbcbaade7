/*
 * Checks that a task value made from the TASK type keeps its data through two paths: a copy made
 * for duplication, and a write with StructWriter followed by a read with StructReader. The fields
 * checked are the title, the stage, and a user link whose reverse link is flagged as broken.
 */
package eu.velvevo.wspodb.struct.lib.act;

import static org.junit.jupiter.api.Assertions.*;

import com.orientechnologies.orient.core.id.ORecordId;
import com.velvevo.src.act.IAct;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.impl.StructWriter;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueArrayString;
import eu.velvevo.wspodb.config.WspOdbTypes;

import org.junit.jupiter.api.Test;

class ValueTaskTest {

  @Test
  void aCopiedTaskKeepsItsTitle() throws Exception {
    ValueTask vTask = WspOdbTypes.TASK.toValue(null, null);
    vTask.setActTitle("Relire le chapitre 2");
    ValueTask vCopy = vTask.copy(null, IValue.CopyObjective.forDuplicate);
    assertEquals("Relire le chapitre 2", vCopy.getActTitle());
  }

  @Test
  void aStoredStageIsReadFirst() throws Exception {
    ValueTask vTask = WspOdbTypes.TASK.toValue(null, null);
    // If the stage were not written, or not read back, the read value would not report completed.
    vTask.setActStage(IAct.ActStage.completed);
    StructWriter vWriter = new StructWriter();
    vWriter.addAsValueOrNull(vTask);
    ValueTask vRead = new StructReader(vWriter.toByteArray()).getAsValue();
    assertEquals(IAct.ActStage.completed, vRead.getActStage());
  }

  @Test
  void aLinkWithABrokenRevLinkIsReadBackBroken() throws Exception {
    ValueTask vTask = WspOdbTypes.TASK.toValue(null, null);
    ValueList<ValueLinkAct<ValueArrayString, ?>> vUsers = vTask.getOrCreateUsers();
    // The link is created with the users list as its parent and then added to that list. Only
    // after that does it get a record id, a ref id and the broken flag.
    ValueLinkAct<ValueArrayString, ?> vLink = (ValueLinkAct<ValueArrayString, ?>) WspOdbTypes.LINK_TASK.toValue(null, vUsers);
    vUsers.add(vLink);
    vLink.setLinkedId(new ORecordId(5, 3));
    vLink.setLinkedRefId("ann");
    vLink.setRevLinkBroken(true);
    StructWriter vWriter = new StructWriter();
    vWriter.addAsValueOrNull(vTask);
    ValueTask vRead = new StructReader(vWriter.toByteArray()).getAsValue();
    // The link is reached through the read task's users list, so the list itself must survive the
    // round trip with its single entry.
    ValueLinkAct<ValueArrayString, ?> vReadLink = vRead.getOrCreateUsers().get(0);
    assertEquals("ann", vReadLink.getLinkedRefId());
    assertTrue(vReadLink.isRevLinkBroken());
    // The test expects a link whose reverse link is broken to not report itself as bidirectional
    // once it has been read back.
    assertFalse(vReadLink.isBiDirectional());
  }
}
