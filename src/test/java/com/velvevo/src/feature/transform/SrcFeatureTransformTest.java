/*
 * Checks that looking up a child from a TransformedNode returns another TransformedNode, so the
 * transform context carries down the tree.
 */
package com.velvevo.src.feature.transform;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.mini.FsMiniFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A transformed node keeps its transform context on the nodes reached from it. */
class SrcFeatureTransformTest {

  @Test
  void childOfATransformedNodeIsThatChild(@TempDir File pDir) throws Exception {
    Files.writeString(new File(pDir, "a.txt").toPath(), "a");
    // The canonical folder is wrapped as a mini file-system node and then as a TransformedNode,
    // with null for both other arguments, before its child is looked up by name.
    ISrcNode vChild = new SrcFeatureTransform.TransformedNode(FsMiniFactory.newNodeFromCanonicalFile(pDir.getCanonicalFile(), true), null, null).findNodeChild("a.txt");
    assertEquals("a.txt", vChild.getSrcName());
    assertTrue(vChild instanceof SrcFeatureTransform.TransformedNode);
  }
}
