package eu.velvevo.orient.manager.blob.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class BlobStMgrTest {

  @Test
  void mainReadsTheMetaFileNamedByItsArgument() throws Exception {
    Path vMeta = Files.createTempFile("blobsMeta", null);
    try (DataOutputStream vOut = new DataOutputStream(new FileOutputStream(vMeta.toFile()))) {
      vOut.write(BlobStMgr.META_VERSION);
      vOut.writeLong(42);
    }
    PrintStream vStdOut = System.out;
    ByteArrayOutputStream vBuf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(vBuf, true));
    try {
      BlobStMgr.main(new String[] { vMeta.toString() });
    } finally {
      System.setOut(vStdOut);
      Files.delete(vMeta);
    }
    assertTrue(vBuf.toString().startsWith("Index long = 42\nPath = " + BlobStMgr.buildPath(42)), vBuf.toString());
  }
}
