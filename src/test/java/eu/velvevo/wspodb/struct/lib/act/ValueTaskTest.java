package eu.velvevo.wspodb.struct.lib.act;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.src.act.IAct;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.impl.StructWriter;
import eu.velvevo.wspodb.config.WspOdbTypes;

import org.junit.jupiter.api.Test;

class ValueTaskTest {

  @Test
  void aCopiedTaskKeepsItsTitle() throws Exception {
    ValueTask vTask = WspOdbTypes.TASK.toValue(null, null);
    vTask.setActTitle("Relire le chapitre 2");
    // A duplicate with no record given must still carry the act title.
    ValueTask vCopy = vTask.copy(null, IValue.CopyObjective.forDuplicate);
    assertEquals("Relire le chapitre 2", vCopy.getActTitle());
  }

  @Test
  void aStoredStageIsReadFirst() throws Exception {
    ValueTask vTask = WspOdbTypes.TASK.toValue(null, null);
    vTask.setActStage(IAct.ActStage.completed);
    StructWriter vWriter = new StructWriter();
    vWriter.addAsValueOrNull(vTask);
    // Round trip through bytes: the stage read back must be the one written, not a default.
    ValueTask vRead = new StructReader(vWriter.toByteArray()).getAsValue();
    assertEquals(IAct.ActStage.completed, vRead.getActStage());
  }
}
