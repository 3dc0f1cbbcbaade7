/*
 * Checks that HSourceFs.hNewRandomFolder creates a new folder under the given prefix and returns
 * its name, and that it returns null when the prefix lies under a plain file. That second call is
 * bounded by a ten-second preemptive timeout.
 */
package com.velvevo.s.co.source;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.s.co.source.fs.HSourceFs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class HSourceTest {

  @Test
  void randomFolderThatCannotBeCreatedGivesNull() throws Exception {
    // The folder is fixed, so f.txt is overwritten and the random folders pile up from one run to
    // the next.
    Path vRoot = Files.createDirectories(Path.of("target", "test-data", "source"));
    Files.writeString(vRoot.resolve("f.txt"), "x");
    HSourceFs vSrc = new HSourceFs(null, vRoot.toString());
    String vId = vSrc.hNewRandomFolder("in/");
    // The returned id is the folder name, joined directly after the prefix "in/".
    assertTrue(Files.isDirectory(vRoot.resolve("in/" + vId)), vId);
    // under a file no folder can be made: null, not an endless retry
    assertNull(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> vSrc.hNewRandomFolder("f.txt/")));
  }
}
