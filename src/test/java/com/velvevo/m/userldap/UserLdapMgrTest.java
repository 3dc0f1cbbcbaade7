/*
 * Starts an in-memory UnboundID LDAP server on the loopback address, fills it with one person, and
 * loads UserLdapMgr instances from XML through UserLdapMgrLoader's SAX handler. load captures the
 * manager the loader hands to a proxied universe. Each manager checks passwords against the
 * server, either by building the DN from a pattern or by searching for the entry. The server is
 * shut down in finally, whether or not the assertions pass.
 */
package com.velvevo.m.userldap;

import static org.junit.jupiter.api.Assertions.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import com.velvevo.m.co.univers.IWUnivers;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.InetAddress;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The LDAP user manager checks a password by binding to a directory server on localhost (an in-memory one, started by the test),
 * by DN pattern and by search.
 */
class UserLdapMgrTest {

  /**
   * Returns null if parsing never hands a manager to wSetUserMgr.
   */
  static UserLdapMgr load(String pXml) throws Exception {
    UserLdapMgrLoader vLoader = new UserLdapMgrLoader();
    // the universe only receives the manager
    Object[] vSet = new Object[1];
    // Every universe method other than wSetUserMgr answers null, so the loader must not depend on
    // other universe answers.
    vLoader.setUniverse((IWUnivers) Proxy.newProxyInstance(IWUnivers.class.getClassLoader(), new Class<?>[] { IWUnivers.class }, (pProxy, pMethod, pArgs) -> {
      if (pMethod.getName().equals("wSetUserMgr")) vSet[0] = pArgs[0];
      return null;
    }));
    SAXParserFactory vF = SAXParserFactory.newInstance();
    // Factory settings apply only to parsers created afterwards, so this is set before
    // newSAXParser.
    vF.setNamespaceAware(true);
    XMLReader vReader = vF.newSAXParser().getXMLReader();
    // The loader's handlers are attached before parse, so the configuration elements reach it as
    // they are read.
    vLoader.initSaxHandlerForRoot(vReader);
    vReader.parse(new InputSource(new StringReader(pXml)));
    return (UserLdapMgr) vSet[0];
  }

  @Test
  void passwordIsCheckedByABindToTheDirectory() throws Exception {
    InMemoryDirectoryServerConfig vConfig = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // Port 0 lets the system pick a free port; getListenPort then reads the port actually bound
    // and puts it into the provider URL.
    vConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    InMemoryDirectoryServer vServer = new InMemoryDirectoryServer(vConfig);
    vServer.startListening();
    try {
      // Entries are added parent first, because LDAP refuses an entry whose parent does not exist.
      vServer.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
      vServer.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
      vServer.add("dn: uid=frank,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: frank", "cn: Frank Leroy", "sn: Leroy",
          "userPassword: pw-frank");
      String vEnv = "<envContext key='java.naming.provider.url' value='ldap://localhost:" + vServer.getListenPort() + "'/>";

      // {0} is replaced by the login, so "frank" binds as uid=frank,ou=people,dc=example,dc=com,
      // whose userPassword is pw-frank; users of this manager are also granted the role 'reader'.
      UserLdapMgr vByDn = load("<ldap rolesForLdapUsers='reader'>" + vEnv + "<authByDn dnPattern='uid={0},ou=people,dc=example,dc=com'/></ldap>");
      assertFalse(vByDn.getUser("frank").checkPassword("wrong"));
      assertTrue(vByDn.getUser("frank").checkPassword("pw-frank"));
      assertTrue(((UserLdap) vByDn.getUser("frank")).getGrantedRoles().contains("reader"));

      // The filter (uid=frank), searched through the whole subtree under ou=people, finds Frank's
      // entry; for "nobody" it finds no entry, so the check fails.
      UserLdapMgr vBySearch = load("<ldap>" + vEnv + "<authBySearch searchPattern='(uid={0})' baseNamePattern='ou=people,dc=example,dc=com' scope='subtree'/></ldap>");
      assertTrue(vBySearch.getUser("frank").checkPassword("pw-frank"));
      assertFalse(vBySearch.getUser("nobody").checkPassword("pw-frank"));

      // a manager that allows checks without credential refuses a missing password
      String vNoCred = " allowCheckWithoutCredential='true'/></ldap>";
      assertFalse(load("<ldap>" + vEnv + "<authByDn dnPattern='uid={0},ou=people,dc=example,dc=com'" + vNoCred).getUser("frank").checkPassword(null));
      assertFalse(load("<ldap>" + vEnv + "<authBySearch searchPattern='(uid={0})' baseNamePattern='ou=people,dc=example,dc=com' scope='subtree'"
          + " checkAuthOnDnResult='true'" + vNoCred).getUser("frank").checkPassword(null));
    } finally {
      vServer.shutDown(true);
    }
  }
}
