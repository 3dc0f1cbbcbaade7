package eu.velvevo.wspodb.struct.lib.prx;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.orient.recordstruct.IValue;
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
}
