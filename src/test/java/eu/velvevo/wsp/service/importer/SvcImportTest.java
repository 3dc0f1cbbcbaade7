/*
 * Creates a database workspace, then posts single-entry zips built in memory to the import service
 * and reads the result back through wspSrc. In turn it checks a first import, a 420 refusal when
 * the file exists, an overwrite with replaceIfExist, and refusals for a target that is not a
 * folder and for an entry path that climbs out of the zip root.
 */
package eu.velvevo.wsp.service.importer;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The universe service import (repository "repos"): a zip posted to Import is written into a workspace made by adminWsp.
 */
class SvcImportTest extends WebAppTestBase {

  static byte[] zip(String pEntry, String pContent) throws Exception {
    // Closing the ZipOutputStream in try-with-resources finishes the archive before its bytes are
    // taken.
    ByteArrayOutputStream vBytes = new ByteArrayOutputStream();
    try (ZipOutputStream vZip = new ZipOutputStream(vBytes)) {
      vZip.putNextEntry(new ZipEntry(pEntry));
      vZip.write(pContent.getBytes(StandardCharsets.UTF_8));
    }
    return vBytes.toByteArray();
  }

  @Test
  void importWritesTheZipAndRejectsWhatExists() throws Exception {
    String[] vResp = send("POST", "/u/adminWsp?cdaction=CreateWsp&createParams=(title'importWsp')", "text/xml",
        "<wspType key=\"test\" lang=\"fr\" version=\"1.0\" title=\"Test\"/>".getBytes(StandardCharsets.UTF_8));
    // The workspace code is read from the CreateWsp answer, since only a title was given.
    Matcher vCode = Pattern.compile("<infoWsp code=\"([^\"]+)\"").matcher(vResp[1]);
    assertTrue(vCode.find(), vResp[1]);
    String vImport = "/u/import?cdaction=Import&param=" + vCode.group(1);
    // Reads the imported entry back raw, at the uri that matches its path inside the zip.
    String vGet = "/u/wspSrc?cdaction=GetSrc&format=stream&refUri=/imported/i.xml&param=" + vCode.group(1);
    assertEquals("200", send("POST", vImport, "application/zip", zip("imported/i.xml", "<doc>one</doc>"))[0]);
    assertEquals("<doc>one</doc>", get(vGet)[1]);
    vResp = send("POST", vImport, "application/zip", zip("imported/i.xml", "<doc>two</doc>"));
    // A second import of an existing file answers 420, with the entry path as the whole body.
    // Joining status and body checks both at once.
    assertEquals("420 imported/i.xml", vResp[0] + " " + vResp[1]);
    // replaceIfExist=true lets the same entry overwrite the file, now read back as two.
    assertEquals("200", send("POST", vImport + "&replaceIfExist=true", "application/zip", zip("imported/i.xml", "<doc>two</doc>"))[0]);
    assertEquals("<doc>two</doc>", get(vGet)[1]);
    // refUriTarget names the place the zip is written to, and /none is not a folder.
    vResp = send("POST", vImport + "&refUriTarget=/none", "application/zip", zip("a.xml", "<doc/>"));
    assertTrue(vResp[0].equals("500") && vResp[1].contains("is not a folder"), vResp[1]);
    // An entry whose name starts with ../ is refused as an invalid path.
    vResp = send("POST", vImport, "application/zip", zip("../outside.xml", "<doc/>"));
    assertTrue(vResp[0].equals("500") && vResp[1].contains("is not a valid path"), vResp[1]);
  }
}
