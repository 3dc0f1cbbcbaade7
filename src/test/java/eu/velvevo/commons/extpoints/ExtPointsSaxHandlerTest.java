/*
 * Parses extension-points XML through ExtPointsSaxHandler into a fresh ExtPoints and checks the
 * result. The tests cover how preferences resolve by authority level and declared type, how list
 * entries sort, and how a rolesJson block decides permissions through parent permissions,
 * super-roles and priority. They also check that invalid JSON aborts the parse.
 */
package eu.velvevo.commons.extpoints;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.RolesSet;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

class ExtPointsSaxHandlerTest {

  /**
   * The handler attaches itself to the reader before parse, so the parse fills vExtPoints
   * directly.
   */
  static ExtPoints load(String pXml) throws Exception {
    ExtPoints vExtPoints = new ExtPoints(true);
    SAXParserFactory vF = SAXParserFactory.newInstance();
    vF.setNamespaceAware(true);
    XMLReader vReader = vF.newSAXParser().getXMLReader();
    new ExtPointsSaxHandler(vExtPoints).initSaxHandlerForRoot(vReader);
    vReader.parse(new InputSource(new StringReader(pXml)));
    return vExtPoints;
  }

  static RolesSet roles(String... pRoles) {
    return new RolesSet(List.of(pRoles));
  }

  @Test
  void prefsAndListsKeepTheHighestAuthorityAndTheirType() throws Exception {
    // With a default authority of 2, the unmarked 'a' wins over 'low' at level 1. The type
    // attribute converts 42 to an Integer, and the nested handler turns <o><s k='q'>v</s></o> into
    // the map {q=v}. The entries come back ordered by sortKey, not by document order.
    ExtPoints vEp = load("<extPoints defaultLevelAuthority='2'>"
        + "<pref code='p' value='a'/><pref code='p' value='low' levelAuthority='1'/>"
        + "<pref code='n' type='java.lang.Integer' value='42'/>"
        + "<pref code='x' type='eu.velvevo.commons.syntax.xon.XonParser$XsonSaxHandler'><o><s k='q'>v</s></o></pref>"
        + "<entryList listCode='L' entryCode='b' value='B' sortKey='2'/><entryList listCode='L' entryCode='a' value='A' sortKey='1'/>"
        + "</extPoints>");
    assertEquals("a", vEp.getPref("p", null));
    assertEquals(42, vEp.getPref("n", null));
    assertEquals(Map.of("q", "v"), vEp.getPref("x", null));
    assertEquals(List.of("A", "B"), vEp.getList("L"));
  }

  @Test
  void rolesJsonDecidesPermissionsBySuperRolePriorityAndParentPermission() throws Exception {
    // reader allows DO and denies write. boss inherits from reader, has priority 5, and allows
    // write.
    ExtPoints vEp = load("<extPoints><rolesJson>[{\"role\":\"reader\",\"allow\":[\"DO\"],\"deny\":[\"write\"]},"
        + "{\"role\":\"boss\",\"superRole\":\"reader\",\"priority\":5,\"allow\":[\"write\"]}]</rolesJson></extPoints>");
    PermissionMgr vMgr = new PermissionMgr(null);
    IPermission vDo = vMgr.getOrCreate("DO", null);
    // read and write are both children of DO, so an allow on DO can reach read.
    IPermission vRead = vMgr.getOrCreate("read", vDo);
    IPermission vWrite = vMgr.getOrCreate("write", vDo);
    // read has no rule of its own, so reader's allow on its parent DO decides.
    assertEquals(Boolean.TRUE, vEp.hasPermission(vRead, roles("reader")), "allowed through the parent permission");
    assertEquals(Boolean.FALSE, vEp.hasPermission(vWrite, roles("reader")));
    assertEquals(Boolean.TRUE, vEp.hasPermission(vRead, roles("boss")), "inherited from the super-role");
    // With both roles, boss's allow at priority 5 beats reader's deny on write.
    assertEquals(Boolean.TRUE, vEp.hasPermission(vWrite, roles("reader", "boss")), "the higher priority role wins");
    // A role unknown to the rules gives null, which means no decision.
    assertNull(vEp.hasPermission(vWrite, roles("guest")));
    assertEquals(Boolean.TRUE, new ExtPoints(true).hasPermission(vWrite, roles()), "no roles configured: not controlled");
  }

  @Test
  void malformedRolesJsonStopsTheParse() {
    // The trailing comma makes the JSON invalid, and the error surfaces as a SAXException.
    assertThrows(SAXException.class, () -> load("<extPoints><rolesJson>[{\"role\":\"x\",}</rolesJson></extPoints>"));
  }
}
