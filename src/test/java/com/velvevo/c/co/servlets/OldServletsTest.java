/*
 * Drives the older servlets over real HTTP through call, which returns status, body, Location and
 * the session cookie to pass on, while newActor and write put actor definitions and prescription
 * files under target/data/oldmco before each test uses them. Tests chain calls by feeding index 3
 * of one result as the cookie of the next, and some read the eventlog directory afterwards to
 * check what was logged. One test builds the session by hand and calls HSessionListener directly.
 */
package com.velvevo.c.co.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.co.session.HSession;
import com.velvevo.m.co.univers.HUniversMgr;
import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.junit.jupiter.api.Test;

/**
 * The older servlets (web.xml /auth, /svc, /agt) on the universe "oldmco" of initApp.xml: actors of HUserMgrFs,
 * service dialogs created and sent by the universe's connector, agents of an instance of the file content manager.
 */
class OldServletsTest extends WebAppTestBase {

  static final File ACTEURS = new File("target/data/oldmco/Acteur/ac");

  /** {status, body, Location, Set-Cookie} */
  static String[] call(String pMethod, String pPath, String pForm, String pCookie) throws Exception {
    // The web app root is the part of sBase before "/s/main"; paths passed in are relative to it,
    // which is why destinations written with /velvevo drop that prefix before being called.
    String vRoot = sBase.substring(0, sBase.indexOf("/s/main"));
    HttpURLConnection vCon = (HttpURLConnection) new URL(vRoot + pPath).openConnection();
    // Redirects are not followed, so a login's 302 and its Location header stay visible to the
    // test.
    vCon.setInstanceFollowRedirects(false);
    vCon.setReadTimeout(60000);
    vCon.setRequestMethod(pMethod);
    if (pCookie != null) vCon.setRequestProperty("Cookie", pCookie);
    if (pForm != null) {
      vCon.setDoOutput(true);
      vCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      vCon.getOutputStream().write(pForm.getBytes(StandardCharsets.UTF_8));
    }
    int vStatus = vCon.getResponseCode();
    // HttpURLConnection throws from getInputStream on an error status, so the error stream is read
    // instead; it can be null, hence the check below.
    InputStream vIn = vStatus < 400 ? vCon.getInputStream() : vCon.getErrorStream();
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    if (vIn != null) vIn.transferTo(vOut);
    String vCookie = vCon.getHeaderField("Set-Cookie");
    // Only the name=value part of a new Set-Cookie is kept so it can be sent back as a Cookie
    // header; with no new cookie the caller's one carries over, keeping the session across a chain
    // of calls.
    return new String[] { String.valueOf(vStatus), vOut.toString(StandardCharsets.UTF_8), vCon.getHeaderField("Location"),
        vCookie == null ? pCookie : vCookie.split(";")[0] };
  }

  static void newActor(String pAccount, String pPassword) throws Exception {
    File vDef = new File(ACTEURS, pAccount + "/acdef.xml");
    vDef.getParentFile().mkdirs();
    // The password is stored as written, so an empty string gives an empty password element.
    Files.writeString(vDef.toPath(), "<acteur compte=\"" + pAccount + "\" version=\"1.0\"><identite><nom>N</nom></identite>"
        + "<acces><password>" + pPassword + "</password></acces></acteur>");
  }

  @Test
  void eventLogRecordsFieldsOfTheLoggedUser() throws Exception {
    newActor("oldmcoLog", "pwLog");
    // a service asking for an authenticated user sends the guest to the login form
    String[] vForm = call("GET", "/svc/oldmco/u/eventlog?ctx=ok&cdaction=Log&object=x", null, null);
    // The guest gets the form with status 200, and vForm[3] is the guest session cookie that the
    // login below sends.
    assertEquals("200", vForm[0]);
    assertTrue(vForm[1].contains("name=\"password\""), vForm[1]);
    String vDest = "/velvevo/svc/oldmco/u/eventlog?cdaction=Log&object=oldmcoObj";
    String[] vLogin = call("POST", "/auth/oldmco?ctx=ok", "account=oldmcoLog&password=pwLog&uridest="
        + java.net.URLEncoder.encode(vDest, "UTF-8"), vForm[3]);
    assertEquals("302", vLogin[0], vLogin[1]);
    // The login redirects to uridest with &ctx=ok appended.
    assertTrue(vLogin[2].endsWith(vDest + "&ctx=ok"), vLogin[2]);
    String[] vLog = call("GET", vDest.substring("/velvevo".length()) + "&ctx=ok", null, vLogin[3]);
    assertEquals("200", vLog[0], vLog[1]);
    StringBuilder vAll = new StringBuilder();
    for (File vFile : new File("target/data/oldmco/eventlog").listFiles()) vAll.append(Files.readString(vFile.toPath()));
    // (?s) lets .* cross lines while [^\n]* keeps user and object on one line, in either order,
    // across all log files read together.
    assertTrue(vAll.toString().matches("(?s).*user=oldmcoLog[^\n]*object=oldmcoObj.*|(?s).*object=oldmcoObj[^\n]*user=oldmcoLog.*"), vAll.toString());
  }

  static void write(String pPath, String pText) throws Exception {
    File vFile = new File("target/data/oldmco/Sources/fo/" + pPath);
    vFile.getParentFile().mkdirs();
    Files.writeString(vFile.toPath(), pText);
  }

  @Test
  void agentActionsAnswerFromTheAgentsOfAnInstance() throws Exception {
    // prescription navP of the file content manager: sheet "page" (a sortie whose source names its agent), contents a and b
    write("navP/prescription.xml", "<prescription intitule=\"Nav\"><compRoot codeComp=\"a\"/></prescription>");
    write("navP/fc/page.xml", "<sortie><source type=\"com.velvevo.m.co.donnee.WDonneeBeanshellDynamique\">"
        + "String getString(d, o, a) { return \"agent \" + o.hGetAgentPath(); }</source></sortie>");
    write("navP/co/a.xml", "<page/>");
    write("navP/co/b.xml", "<page/>");
    newActor("oldmcoAgt", "pwAgt");
    // Gives actor oldmcoAgt the role apprenant in a new instance of navP; its ID becomes part of
    // the agent path.
    String vInst = HUniversMgr.hGetUnivers("oldmco").hGetInstancesMgr()
        .hNewInstanceDef("navP", new String[] { "apprenant" }, new String[][] { { "oldmcoAgt" } }).hGetID();
    String[] vLogin = call("POST", "/auth/oldmco?ctx=ok", "account=oldmcoAgt&password=pwAgt&uridest=/velvevo/agt/oldmco", null);
    assertEquals("302", vLogin[0], vLogin[1]);
    String vAgt = "/agt/oldmco/" + vInst + "/a";
    // Each pair is a path suffix after agent a, /@b naming content b, and the body expected from
    // the page sheet's script, which prints "agent " followed by the agent path.
    String[][] vCases = { { "/@b?cdaction=GetPrec", "agent b" }, { "?cdaction=GetNext", "agent a" }, { "/@b?cdaction=GoToNext", "agent a" },
        { "/@b?cdaction=GoToPrec", "agent a" }, { "?cdaction=GoTo&param=@b", "agent b" } };
    for (String[] vCase : vCases) {
      String[] vPage = call("GET", vAgt + vCase[0] + "&ctx=ok", null, vLogin[3]);
      // Status and body are joined so one assertion checks both, with the suffix as failure
      // message.
      assertEquals("200 " + vCase[1], vPage[0] + " " + vPage[1], vCase[0]);
    }
    assertEquals("204", call("GET", vAgt + "?cdaction=Quit&ctx=ok", null, vLogin[3])[0]);
    // no agent above: back to the universe's home service (an event log: status 200, no body)
    for (String vAction : new String[] { "RetourAccueil", "GoToNext" }) {
      // copyOf keeps status and body only; the expected "200 " means an empty body.
      assertEquals("200 ", String.join(" ", java.util.Arrays.copyOf(call("GET", vAgt + "?cdaction=" + vAction + "&ctx=ok", null, vLogin[3]), 2)), vAction);
    }
    String[] vPage = call("GET", vAgt + "?cdaction=GoTo&param=@zz&ctx=ok", null, vLogin[3]);
    assertTrue(vPage[0].equals("500") && vPage[1].contains("L'url '@zz' ne correspond"), vPage[1]);
    // An instance ID that does not exist fails with 500 and a message naming it.
    vPage = call("GET", "/agt/oldmco/oldmcoNoInst/a?ctx=ok&cdaction=GoToNext", null, vLogin[3]);
    assertEquals("500", vPage[0], vPage[1]);
    assertTrue(vPage[1].contains("Aucune instance d'ID 'oldmcoNoInst'"), vPage[1]);
  }

  @Test
  void editVarOfAPrescriptionChecksTheUrnOfItsVariable() throws Exception {
    // editvar: a service of prescription editP (its variables: the prescription's components)
    write("editP/prescription.xml", "<prescription><service code=\"edit\" type=\"com.velvevo.m.co.service.editvar.HServiceLoaderEditVar\"/></prescription>");
    write("editP/co/a.xml", "<page/>");
    write("editP/fc/page.xml", "<sortie/>");
    newActor("editor", "pwEd");
    // Index 3 of the login result is the cookie of the logged-in session.
    String vCookie = call("POST", "/auth/oldmco?ctx=ok", "account=editor&password=pwEd&uridest=/velvevo/svc/oldmco", null)[3];
    String vSvc = "/svc/oldmco/p/editP/edit?ctx=ok&cdaction=";
    // Editer, no variable nor page: 204; Enreg needs "urn,value", the urn naming a Variable ("a" is a sortie)
    assertEquals("204", call("GET", vSvc + "Editer&param=zz", null, vCookie)[0]);
    for (String[] vCase : new String[][] { { "a", "Aucune urn de variable" }, { "a,5", "de type 'Variable'" } }) {
      String[] vPage = call("GET", vSvc + "Enreg&param=" + vCase[0], null, vCookie);
      assertTrue(vPage[0].equals("500") && vPage[1].contains(vCase[1]), vPage[0] + vPage[1]);
    }
  }

  @Test
  void loginGivesTheSessionANewIdAndTheOldIdStaysAGuest() throws Exception {
    newActor("oldmcoFix", "pwFix");
    String vOld = call("GET", "/svc/oldmco/u/eventlog?ctx=ok&cdaction=Log&object=x", null, null)[3];
    String[] vLogin = call("POST", "/auth/oldmco?ctx=ok", "account=oldmcoFix&password=pwFix&uridest=/velvevo/svc/oldmco", vOld);
    assertEquals("302", vLogin[0], vLogin[1]);
    // The login answers with a cookie that differs from the one sent.
    assertTrue(vLogin[3] != null && !vLogin[3].equals(vOld), vLogin[3]);
    // the id of before the login still gets the login form, the new one the service
    assertTrue(call("GET", "/svc/oldmco/u/eventlog?ctx=ok&cdaction=Log&object=x", null, vOld)[1].contains("name=\"password\""));
    // The new cookie reaches the event log service: 200 with an empty body, where the old one got
    // the form.
    assertEquals("200 ", String.join(" ", java.util.Arrays.copyOf(call("GET", "/svc/oldmco/u/eventlog?ctx=ok&cdaction=Log&object=x", null, vLogin[3]), 2)));
  }

  @Test
  void theEndOfAConnectedSessionIsLoggedAsADisconnect() throws Exception {
    HUniversMgr.hGetUnivers("oldmco");
    HSession vSession = new HSession();
    vSession.hSetUnivers(HUniversMgr.hGetUniversHandle("oldmco"));
    vSession.hSetActeur("oldmcoEnd");
    // The proxy HttpSession answers getAttributeNames with the single name Session_oldmco, every
    // getAttribute with vSession and every other method with null, so the listener reaches this
    // HSession without a servlet container.
    HttpSession vHttpSession = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpSession.class },
        (pProxy, pMethod, pArgs) -> pMethod.getName().equals("getAttributeNames") ? Collections.enumeration(List.of("Session_oldmco"))
            : pMethod.getName().equals("getAttribute") ? vSession : null);
    new HSessionListener().sessionDestroyed(new HttpSessionEvent(vHttpSession));
    StringBuilder vAll = new StringBuilder();
    for (File vFile : new File("target/data/oldmco/eventlog").listFiles()) vAll.append(Files.readString(vFile.toPath()));
    // A log line holds tab-separated key=value fields: user, event, object, then a duration.
    assertTrue(vAll.toString().contains("user=oldmcoEnd\tevent=disconnect\tobject=system\tduration="), vAll.toString());
  }

  @Test
  void wrongPasswordOrUnknownAccountShowsTheErrorPage() throws Exception {
    newActor("oldmcoPw", "right");
    // A known account with a wrong password and an unknown account both give 401 and the form
    // again, with the account echoed in the page.
    for (String vAccount : new String[] { "oldmcoPw", "oldmcoNobody" }) {
      String[] vPage = call("POST", "/auth/oldmco?ctx=ok", "account=" + vAccount + "&password=wrong&uridest=/velvevo/svc/oldmco/u/eventlog", null);
      assertEquals("401", vPage[0], vPage[1]);
      assertTrue(vPage[1].contains(vAccount) && vPage[1].contains("name=\"password\""), vPage[1]);
    }
  }

  @Test
  void anActorWithoutPasswordIsNotLoggedInByAnyPassword() throws Exception {
    newActor("oldmcoNoPw", "");
    String[] vPage = call("POST", "/auth/oldmco?ctx=ok", "account=oldmcoNoPw&password=any&uridest=/velvevo/svc/oldmco/u/eventlog", null);
    // An empty stored password must refuse the password "any" too.
    assertEquals("401", vPage[0], vPage[1]);
  }
}
