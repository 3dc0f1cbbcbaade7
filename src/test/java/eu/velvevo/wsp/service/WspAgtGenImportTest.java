/*
 * Checks workspace agents, generation and zip import on one workspace made once for the whole
 * class. BeforeAll installs a pack under a unique name, creates a workspace from the pack's
 * workspace type, reads its code from the response and stores the item ITEM in it. The tests share
 * sPack and sWsp. They call wspAgt Ask, the batch generate and importDatas tasks, wspGen and
 * itemDynGen, each time checking the answer or the written file and then an unknown name that must
 * fail. AfterAll uninstalls the pack.
 */
package eu.velvevo.wsp.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * wspAgt Ask, generation (batch generate, wspGen) and the batch import of a zip (importDatas) on a workspace of the database
 * repository whose type comes from the pack valuePack: items *.value get a principal agent "pages" with value agents "v" and "x"
 * (behavior sheet val.bs.xml) and the Ant generator gen_value (also served on demand by itemDynGen).
 */
class WspAgtGenImportTest extends WebAppTestBase {

  /**
   * These are set in BeforeAll and read by every test: sPack is the pack name, and sWsp is the
   * workspace code taken from the CreateWsp response.
   */
  static String sPack;
  static String sWsp;
  static final String ITEM = "/a/n1.value";

  static String enc(String pValue) {
    return URLEncoder.encode(pValue, UTF_8);
  }

  @BeforeAll
  static void wspWithAnItemOfThePackType() throws Exception {
    // The nanoTime suffix makes the pack name new on each run; the same name also serves as the
    // generation destPath and as the import zip's file name.
    sPack = "valuePack" + System.nanoTime();
    // The resource folder holds the pack, and its valueType/wsptype.xml is the body of CreateWsp.
    Path vRoot = Paths.get(WspAgtGenImportTest.class.getResource("valuePack").toURI());
    String[] vResp = send("POST", "/u/adminPack?cdaction=InstallPack", "text/xml", packZip(WspAgtGenImportTest.class, "valuePack", sPack));
    assertEquals("200", vResp[0], vResp[1]);
    // adminWsp creates the workspace with the pack's workspace type (its system space /~value holds the item type)
    vResp = send("POST", "/u/adminWsp?cdaction=CreateWsp&createParams=" + enc("(title'" + sPack + "')"), "text/xml",
        Files.readAllBytes(vRoot.resolve("valueType/wsptype.xml")));
    // The code is the first infoWsp element's code attribute; if it is not found, setup fails with
    // the response as the message.
    Matcher vCode = Pattern.compile("<infoWsp code=\"([^\"]+)\"").matcher(vResp[1]);
    assertTrue(vCode.find(), vResp[1]);
    sWsp = vCode.group(1);
    // The item's source is stored at ITEM, which makes it exist before any test runs.
    vResp = send("POST", "/u/wspSrc?cdaction=PutSrc&param=" + sWsp + "&refUri=" + enc(ITEM), "text/xml", "<val>v</val>".getBytes(UTF_8));
    assertEquals("200", vResp[0], vResp[1]);
  }

  @AfterAll
  static void uninstallPack() throws Exception {
    assertEquals("200", get("/u/adminPack?cdaction=UninstallPack&param=" + sPack)[0]);
  }

  @Test
  void askGivesTheDialogOfTheItemsAgentWhichComputesItsValue() throws Exception {
    // A dialog path is the item URI with '/' turned into '\' and ending in ';', then the agent, so
    // "/a/n1.value" with agent v gives "\a\n1.value;/v".
    String vBag = ITEM.replace('/', '\\') + ';';
    String[] vResp = get("/u/wspAgt?cdaction=Ask&param=" + sWsp + "&dialogPath=" + enc(vBag + "/v") + "&agtParams=" + enc("cdaction=Compute"));
    assertEquals("200", vResp[0], vResp[1]);
    assertEquals("computed value", vResp[1]);
    vResp = get("/u/wspAgt?cdaction=Ask&param=" + sWsp + "&dialogPath=" + enc(vBag + "/x") + "&agtParams=" + enc("cdaction=Compute"));
    assertEquals("<a/><b>x</b>", vResp[1]);
    // An agent name the item does not have answers 500 with "Aucun agent" in the body.
    vResp = get("/u/wspAgt?cdaction=Ask&param=" + sWsp + "&dialogPath=" + enc(vBag + "/none"));
    assertEquals("500", vResp[0], vResp[1]);
    assertTrue(vResp[1].contains("Aucun agent"), vResp[1]);
  }

  @Test
  void generateTaskRunsTheItemsGeneratorIntoItsDestination() throws Exception {
    // The task uses single-quoted attributes, and destPath sPack places the output at
    // target/data/gen/<sPack>/value/out.txt, which is read just below.
    String vTask = "<generate wspCode='" + sWsp + "' rootItemUri='" + ITEM + "' type='value' destPath='" + sPack + "'/>";
    String[] vResp = get("/u/batch?cdaction=ExecuteSynchronous&task=" + enc(vTask));
    assertTrue(vResp[1].contains("genStatus=\"ok\"") && vResp[1].contains("Finished"), vResp[1]);
    assertEquals("computed value", Files.readString(Paths.get("target/data/gen", sPack, "value", "out.txt")).trim());
    // Only the type attribute is exactly 'value' between quotes (rootItemUri is '/a/n1.value'), so
    // the replace changes just the generator type, and the task fails with "unknown".
    vResp = get("/u/batch?cdaction=ExecuteSynchronous&task=" + enc(vTask.replace("'value'", "'none'")));
    assertTrue(vResp[1].contains("Failed") && vResp[1].contains("unknown"), vResp[1]);
  }

  @Test
  void wspGenGeneratesTheItemAndShowsItsState() throws Exception {
    // uriSubInst names the generator; this query is reused for GetGenInfo and, with gen_none, for
    // the failing call.
    String vQuery = "&param=" + sWsp + "&refUri=" + enc(ITEM) + "&uriSubInst=gen_value";
    String[] vResp = get("/u/wspGen?cdaction=Generate" + vQuery);
    assertEquals("200", vResp[0], vResp[1]);
    assertTrue(vResp[1].contains("\"status\":\"ok\""), vResp[1]);
    // destUri is read from the JSON answer to find where this generation was written.
    Matcher vDest = Pattern.compile("\"destUri\":\"([^\"]+)\"").matcher(vResp[1]);
    assertTrue(vDest.find(), vResp[1]);
    // The walk searches the whole repos/gen tree for a path ending in destUri/out.txt, with '\'
    // turned into '/' so the match also works on Windows paths; try-with-resources closes the
    // stream.
    try (Stream<Path> vWalk = Files.walk(Paths.get("target/data/repos/gen"))) {
      Path vOut = vWalk.filter(p -> p.toString().replace('\\', '/').endsWith(vDest.group(1) + "/out.txt")).findFirst().orElseThrow();
      assertEquals("computed value", Files.readString(vOut).trim());
    }
    vResp = get("/u/wspGen?cdaction=GetGenInfo" + vQuery);
    assertTrue(vResp[1].contains("\"status\":\"ok\""), vResp[1]);
    vResp = get("/u/wspGen?cdaction=Generate" + vQuery.replace("gen_value", "gen_none"));
    assertEquals("500", vResp[0], vResp[1]);
    assertTrue(vResp[1].contains("unknown"), vResp[1]);
  }

  @Test
  void itemDynGenServesAFileOfTheItemsGenerationMadeOnDemand() throws Exception {
    String vQuery = "/u/itemDynGen?param=" + sWsp + "&refUri=" + enc(ITEM) + "&cdGen=gen_value";
    // the item put again: a generation made before (wspGen) is older than the item, so Get generates anew
    assertEquals("200", send("POST", "/u/wspSrc?cdaction=PutSrc&param=" + sWsp + "&refUri=" + enc(ITEM), "text/xml", "<val>v</val>".getBytes(UTF_8))[0]);
    // A raw connection is used instead of get so that its Etag header can be read afterwards.
    HttpURLConnection vCon = (HttpURLConnection) new URL(sBase + vQuery + "&path=out.txt").openConnection();
    String[] vResp = answer(vCon);
    assertEquals("200", vResp[0], vResp[1]);
    assertEquals("computed value", vResp[1].trim());
    // the item unchanged, the same generation is served again: its validator still holds
    HttpURLConnection vAgain = (HttpURLConnection) new URL(sBase + vQuery + "&path=out.txt").openConnection();
    // Sending the previous Etag back as If-None-Match gets 304, since the generation has not
    // changed.
    vAgain.setRequestProperty("If-None-Match", vCon.getHeaderField("Etag"));
    assertEquals("304", answer(vAgain)[0]);
    // This generation has no skins, so GetSkins answers an empty JSON array.
    assertEquals("[]", get(vQuery + "&cdaction=GetSkins")[1]);
    vResp = get(vQuery.replace("gen_value", "gen_none") + "&cdaction=Get");
    assertEquals("500", vResp[0], vResp[1]);
    assertTrue(vResp[1].contains("unknown"), vResp[1]);
  }

  @Test
  void importDatasTaskImportsAZipFromTheImportFolderOnly() throws Exception {
    // The zip is written into the import folder, named after the pack so it does not clash with
    // other runs.
    Path vZip = Paths.get("target/data/import", sPack + ".zip");
    Files.createDirectories(vZip.getParent());
    try (ZipOutputStream vOut = new ZipOutputStream(Files.newOutputStream(vZip))) {
      vOut.putNextEntry(new ZipEntry("d/imported.xml"));
      vOut.write("<doc>imported</doc>".getBytes(UTF_8));
    }
    // urlToImport gives only the file name after "file:", resolved within the import folder.
    String vTask = "<importDatas wspCode='" + sWsp + "' urlToImport='file:" + sPack + ".zip'/>";
    String[] vResp = get("/u/batch?cdaction=ExecuteSynchronous&task=" + enc(vTask));
    assertTrue(vResp[1].contains("Finished"), vResp[1]);
    // The imported entry is read back from the workspace at the path it had in the zip.
    assertEquals("<doc>imported</doc>", WspServicesOdbTest.getSrc(sWsp, "/d/imported.xml"));
    // With "file:../" the path points outside the import folder, so the task fails with "not
    // allowed".
    vResp = get("/u/batch?cdaction=ExecuteSynchronous&task=" + enc(vTask.replace("file:", "file:../")));
    assertTrue(vResp[1].contains("Failed") && vResp[1].contains("not allowed"), vResp[1]);
  }
}
