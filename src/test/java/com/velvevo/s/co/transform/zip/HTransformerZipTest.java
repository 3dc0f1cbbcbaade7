/*
 * Drives one zip transformer in three modes, chosen by its input, its output and its parameters: a
 * folder into a zip file, a zip file into a text listing, and a zip file into the bytes of one
 * entry. The zip made in the first step is the input of the other two, so the steps must run in
 * this order.
 */
package com.velvevo.s.co.transform.zip;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.s.co.transform.HTransformParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Zips a folder (deflated, under a root name), lists the entries of a zip, and extracts one by path. */
class HTransformerZipTest {

  /**
   * Parses a query string, passing UTF-8 as its charset.
   */
  static HTransformParams params(String pQs) throws Exception {
    return HTransformParams.hNewParamsTransformByQueryString(pQs, "UTF-8");
  }

  @Test
  void zipsListsAndExtracts(@TempDir Path pDir) throws Exception {
    Path vFolder = Files.createDirectories(pDir.resolve("doc/sub"));
    Files.writeString(pDir.resolve("doc/a.txt"), "hello");
    Files.writeString(vFolder.resolve("b.txt"), "world!");
    File vZip = pDir.resolve("doc.zip").toFile();
    // With zipMethod=deflated and rootName=root, every file entry is expected under root/, as the
    // assertion below checks.
    new HTransformerZip().hTransform(pDir.resolve("doc").toFile(), vZip, params("transform=zip&zipMethod=deflated&rootName=root"));
    List<String> vNames = new ArrayList<>();
    try (ZipFile vZf = new ZipFile(vZip)) {
      // Directory entries are skipped, so only the two files are compared, whatever folders the
      // zip records.
      vZf.stream().forEach(e -> { if (!e.isDirectory()) vNames.add(e.getName()); });
    }
    // Sorted because the order of the entries inside the zip is not part of the check.
    Collections.sort(vNames);
    assertEquals(List.of("root/a.txt", "root/sub/b.txt"), vNames);

    StringWriter vList = new StringWriter();
    new HTransformerZip().hTransform(vZip, vList, params("transform=zip"));
    // A Writer as output gives the listing; size 6 is the byte length of world!.
    assertTrue(vList.toString().contains("root/sub/b.txt") && vList.toString().contains("size=\"6\""), vList.toString());

    ByteArrayOutputStream vEntry = new ByteArrayOutputStream();
    // With path set and a byte stream as output, only that entry's content is written.
    new HTransformerZip().hTransform(vZip, vEntry, params("transform=zip&path=root/sub/b.txt"));
    assertEquals("world!", vEntry.toString("UTF-8"));
  }
}
