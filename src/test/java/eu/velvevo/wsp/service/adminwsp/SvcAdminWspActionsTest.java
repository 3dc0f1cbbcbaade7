/*
 * Drives workspace administration actions over HTTP on two services: the database one (adminWsp)
 * and the folder one (adminWspFs). Most actions are plain GETs with the workspace code as param.
 * Before all tests, a pack holding the 1.1 workspace type and its update script is installed in
 * the folder repository; it is uninstalled after them. Tests create fresh workspaces of type 1.0
 * with timestamped titles and act on them. Where the outcome is not in a response, they read,
 * write or delete files of the repositories under target/data directly, both to check the result
 * and to steer the service.
 */
package eu.velvevo.wsp.service.adminwsp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * adminWsp ("repos") and adminWspFs ("reposFs"); the pack updatePack holds the type updatableType 1.1, its update script, a skin.
 */
class SvcAdminWspActionsTest extends WebAppTestBase {

  /**
   * Service names; the first arguments of act, post and createWsp.
   */
  static final String DB = "adminWsp", FS = "adminWspFs";
  /**
   * T10 is the type that new workspaces get. T11 has the same key at version 1.1, with a wspUpdate
   * child, and is posted to the migration and update actions.
   */
  static final String T10 = "<wspType key='updatableType' lang='fr' version='1.0' title='updatable type 1.0'/>";
  static final String T11 = "<wspType key='updatableType' lang='fr' version='1.1' title='updatable type 1.1'>"
      + "<wspUpdate key='updatableType' lang='fr' version='1.1'/></wspType>";
  /**
   * Id of the installed pack, needed again to uninstall it.
   */
  static String sPack;

  static String[] act(String pSvc, String pAction, String pCode) throws Exception {
    // Extra parameters can ride along inside pAction, as "ExportConfig&options=..." does.
    return get("/u/" + pSvc + "?cdaction=" + pAction + "&param=" + pCode);
  }

  /** pAction of pSvc on pCode, posting the workspace type pType. */
  static String[] post(String pSvc, String pAction, String pCode, String pType) throws Exception {
    // The type XML goes in the request body as UTF-8.
    return send("POST", "/u/" + pSvc + "?cdaction=" + pAction + "&param=" + pCode, "text/xml", pType.getBytes(UTF_8));
  }

  /** @return the code of a new workspace of type 1.0 (adminWsp: generated; adminWspFs: pTitle). */
  static String createWsp(String pSvc, String pTitle) throws Exception {
    // "" is passed as pCode, so the query carries an empty param next to createParams.
    String vBody = post(pSvc, "CreateWsp&createParams=" + URLEncoder.encode("(title'" + pTitle + "'code'" + pTitle + "')", UTF_8), "", T10)[1];
    assertTrue(vBody.contains("status=\"ok\""), vBody);
    // The code is taken from the body: the first split keeps the text after <infoWsp code=" and
    // the second keeps what comes before the next quote, so <infoWsp code="x1" ...> gives x1.
    return vBody.split("<infoWsp code=\"")[1].split("\"")[0];
  }

  static Path sources(String pCode) {
    // Relative to the working directory; for code mig7 it is target/data/reposFs/wsp/mig7/sources.
    return Path.of("target/data/reposFs/wsp", pCode, "sources");
  }

  @BeforeAll
  static void installPack() throws Exception {
    sPack = "updatePack" + System.nanoTime();
    // packZip zips the test resources folder updatePack with sPack as its id, and the pack goes to
    // the folder repository's pack service.
    assertEquals("200", send("POST", "/u/adminPackFs?cdaction=InstallPack", "application/zip", packZip(SvcAdminWspActionsTest.class, "updatePack", sPack))[0]);
  }

  @AfterAll
  static void uninstallPack() throws Exception {
    assertEquals("200", get("/u/adminPackFs?cdaction=UninstallPack&param=" + sPack)[0]);
  }

  @Test
  void trashOfTheDatabaseRepository() throws Exception {
    String vCode = createWsp(DB, "trash" + System.nanoTime());
    // vWsp is the attribute text that marks this workspace in list bodies, and vTrash is the
    // ListTrash action.
    String vWsp = "code=\"" + vCode + "\"", vList = "/u/adminWsp?cdaction=List", vTrash = vList + "Trash";
    // The next two checks show that DeleteWsp moves the workspace from List to ListTrash instead
    // of removing it.
    assertEquals("200", act(DB, "DeleteWsp", vCode)[0]);
    assertFalse(get(vList)[1].contains(vWsp));
    assertTrue(get(vTrash)[1].contains(vWsp));
    assertEquals("200", act(DB, "RestoreWsp", vCode)[0]);
    assertTrue(get(vList)[1].contains(vWsp));
    assertEquals("200", act(DB, "DeleteWsp", vCode)[0]);
    // A permanent deletion, after a second DeleteWsp. Afterwards InfoWsp answers with status noWsp
    // rather than an error status.
    assertEquals("200", act(DB, "DeletePermanentlyWsp", vCode)[0]);
    assertFalse(get(vTrash)[1].contains(vWsp));
    assertTrue(act(DB, "InfoWsp", vCode)[1].contains("status=\"noWsp\""));
    // unknown workspace; no trash in reposFs
    assertEquals("500", act(DB, "DeleteWsp", "none")[0]);
    String vFs = createWsp(FS, "fsTrash" + System.nanoTime());
    // The folder repository keeps no trash, so RestoreWsp fails even on a workspace that exists.
    assertEquals("500", act(FS, "RestoreWsp", vFs)[0]);
  }

  @Test
  void typeUpdateWithAndWithoutMigration() throws Exception {
    String vCode = createWsp(FS, "mig" + System.nanoTime());
    // A 1.0 workspace posted the 1.1 type needs a migration.
    assertTrue(post(FS, "IsMigrationNeeded", vCode, T11)[1].contains("<migrationNeeded/>"));
    // the script's check target refuses while the lock file is there
    Files.writeString(sources(vCode).resolve("migrationLock.txt"), "lock");
    assertTrue(post(FS, "IsMigrationNeeded", vCode, T11)[1].contains("migration locked"));
    // Once the lock is gone the check runs again. Posting T10, the type the workspace already has,
    // needs no migration.
    Files.delete(sources(vCode).resolve("migrationLock.txt"));
    assertTrue(post(FS, "IsMigrationNeeded", vCode, T10)[1].contains("<noMigrationNeeded/>"));
    // the script runs in its own thread, then the workspace switches to 1.1
    assertEquals("200", post(FS, "MigrateUpdateWspType", vCode, T11)[0]);
    String vInfo = "";
    // Polls every 200 ms, at most 100 times (about 20 seconds), until InfoWsp shows version 1.1
    // with status ok. vInfo starts empty, so the first pass always queries.
    for (int i = 0; i < 100 && !(vInfo.contains("version=\"1.1\"") && vInfo.contains("status=\"ok\"")); i++) {
      Thread.sleep(200);
      vInfo = act(FS, "InfoWsp", vCode)[1];
    }
    assertTrue(vInfo.contains("version=\"1.1\""), vInfo);
    // The test expects the script to leave migrated.txt holding 1.1 in the sources folder.
    assertEquals("1.1", Files.readString(sources(vCode).resolve("migrated.txt")));
    // UpdateWspType switches at once
    String vOther = createWsp(FS, "upd" + System.nanoTime());
    // UpdateWspType answers with the new version in its own body.
    assertTrue(post(FS, "UpdateWspType", vOther, T11)[1].contains("version=\"1.1\""));
    // An unknown code gives 500.
    assertEquals("500", post(FS, "IsMigrationNeeded", "none", T11)[0]);
  }

  @Test
  void infoConfigAndResources() throws Exception {
    String vCode = createWsp(DB, "info" + System.nanoTime());
    String[] vResp = act(DB, "InfoWsp", vCode);
    // The workspace's title comes from the posted type, not from createParams.
    assertTrue(vResp[1].contains("status=\"ok\"") && vResp[1].contains("title=\"updatable type 1.0\""), vResp[1]);
    vResp = act(DB, "InfoWspProvider", "");
    // With no account given, the provider reports the anonymous account and the odb back end.
    assertTrue(vResp[1].contains("<wspProviderInfo account=\"anonymous\"") && vResp[1].contains("backEnd=\"odb\""));
    // Each workspace appears in the exported configuration as a varCreatedWspCode attribute. By
    // default importUsers is exported too, while options (wsps()) leaves it out but still lists
    // the workspace.
    String vExported = "varCreatedWspCode=\"" + vCode + "\"";
    vResp = act(DB, "ExportConfig", "");
    assertTrue(vResp[1].contains("<importUsers>") && vResp[1].contains(vExported), vResp[1]);
    vResp = act(DB, "ExportConfig&options=" + URLEncoder.encode("(wsps())", UTF_8), "");
    assertTrue(!vResp[1].contains("importUsers") && vResp[1].contains(vExported), vResp[1]);
    // pack resources under skin/: a file, a folder (zipped)
    assertEquals("body{color:red}", act(FS, "GetRes", "updatableType~fr/skin/main.css")[1].trim());
    assertTrue(act(FS, "GetRes", "updatableType/skin/")[1].startsWith("PK"));
    // Each key is refused with 500: the type alone, a version given after an encoded '#' (%23),
    // and ../ segments climbing out of skin toward packdesc.
    for (String vKey : new String[] { "updatableType", "updatableType%231.0/skin/main.css", "updatableType/skin/../../../packdesc" }) {
      assertEquals("500", act(FS, "GetRes", vKey)[0], vKey);
    }
  }

  @Test
  void loadingAndCaches() throws Exception {
    String vCode = createWsp(DB, "load" + System.nanoTime());
    // A fresh workspace reports no. Activating the load-all mode gives ok, and
    // DectivateModeLoadAllItems gives no again.
    assertTrue(act(DB, "StatusLoadedAllItems", vCode)[1].contains("status=\"no\""));
    assertTrue(act(DB, "ActivateModeLoadAllItems", vCode)[1].contains("status=\"ok\""));
    assertTrue(act(DB, "DectivateModeLoadAllItems", vCode)[1].contains("status=\"no\""));
    assertEquals("200", act(DB, "ReloadWsp", vCode)[0]);
    // A cache folder made by hand under the database repository's transformCache. RemoveCache must
    // delete the workspace's folder, which is the parent of cached.
    Path vCache = Path.of("target/data/repos/intern/transformCache", vCode, "cached");
    Files.createDirectories(vCache);
    assertEquals("200", act(DB, "RemoveCache", vCode)[0]);
    assertFalse(Files.exists(vCache.getParent()));
    // a folder workspace reloaded reads its type again
    String vFs = createWsp(FS, "reload" + System.nanoTime());
    Path vMeta = sources(vFs).resolve(".wspmeta");
    // The type title in .wspmeta is edited on disk, and InfoWsp keeps the old title until
    // ReloadWsp.
    Files.writeString(vMeta, Files.readString(vMeta).replace("updatable type 1.0", "edited type"));
    assertFalse(act(FS, "InfoWsp", vFs)[1].contains("edited type"));
    assertEquals("200", act(FS, "ReloadWsp", vFs)[0]);
    assertTrue(act(FS, "InfoWsp", vFs)[1].contains("edited type"));
    // Reloading an unknown code gives 500.
    assertEquals("500", act(DB, "ReloadWsp", "none")[0]);
  }
}
