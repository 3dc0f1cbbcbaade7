/*
 * Checks that a clone value from the CLONE type keeps its label and mode when duplicated, both
 * straight after creation and after a StructWriter/StructReader round trip.
 */
package eu.velvevo.wspodb.struct.lib.prx;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.impl.StructWriter;
import eu.velvevo.wspodb.config.WspOdbTypes;

import org.junit.jupiter.api.Test;

class ValueCloneTest {

  @Test
  void aCopiedCloneKeepsItsLabel() throws Exception {
    ValueClone vClone = WspOdbTypes.CLONE.toValue(null, null);
    vClone.setCloneLabel("Version courte");
    ValueClone vCopy = vClone.copy(null, IValue.CopyObjective.forDuplicate);
    assertEquals("Version courte", vCopy.getCloneLabel());
  }

  @Test
  void aCloneJustReadFromItsStreamIsCopiedWhole() throws Exception {
    ValueClone vClone = WspOdbTypes.CLONE.toValue(null, null);
    vClone.setCloneMode(ECloneMode.automatic);
    vClone.setCloneLabel("Version longue");
    StructWriter vWriter = new StructWriter();
    vWriter.addAsValueOrNull(vClone);
    ValueClone vRead = new StructReader(vWriter.toByteArray()).getAsValue();
    // The copy is taken from the value just decoded, not from the original, so the mode and label
    // it reports must come from what the reader restored.
    ValueClone vCopy = vRead.copy(null, IValue.CopyObjective.forDuplicate);
    assertEquals(ECloneMode.automatic, vCopy.getCloneMode());
    assertEquals("Version longue", vCopy.getCloneLabel());
  }
}
