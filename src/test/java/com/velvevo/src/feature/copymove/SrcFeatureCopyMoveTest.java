package com.velvevo.src.feature.copymove;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove.IfTargetExist;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove.IfTargetExistBehavior;
import com.velvevo.src.fs.basic.FsBasicFactory;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Moves of file trees (folder nodes, no copy-move aspect: the generic copy then delete). */
class SrcFeatureCopyMoveTest {

  @TempDir
  Path fDir;

  /** A folder moved onto an existing one with "merge folders, skip files": a file of the target stays, its source twin too. */
  @Test
  void mergingMoveKeepsTheSkippedFiles() throws Exception {
    Files.createDirectories(fDir.resolve("from/sub"));
    Files.createDirectories(fDir.resolve("to/sub"));
    Files.writeString(fDir.resolve("from/sub/a.txt"), "new");
    Files.writeString(fDir.resolve("from/sub/b.txt"), "b");
    Files.writeString(fDir.resolve("to/sub/a.txt"), "old");
    ISrcNode vRoot = FsBasicFactory.newNodeFromPath(fDir.toString());
    // Both trees hold sub/a.txt, so mergeChildren descends into the folders and skip leaves that
    // file alone; b.txt has no twin and moves.
    SrcFeatureCopyMove.move(vRoot.findNodeByUri("/from"), vRoot.findNodeByUri("/to"), new IfTargetExistBehavior(IfTargetExist.mergeChildren, IfTargetExist.skip, null));
    assertEquals("old", Files.readString(fDir.resolve("to/sub/a.txt")));
    assertEquals("b", Files.readString(fDir.resolve("to/sub/b.txt")));
    // The delete after the copy spares the skipped file, so it stays in the source while b.txt is
    // gone from there.
    assertEquals("new", Files.readString(fDir.resolve("from/sub/a.txt")));
    assertFalse(Files.exists(fDir.resolve("from/sub/b.txt")));
  }
}
