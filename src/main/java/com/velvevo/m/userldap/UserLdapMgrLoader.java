/*
 * Reads the ldap configuration element and builds a UserLdapMgr from it. The root element creates
 * the manager, registers it as the universe's user manager and sets its default roles. Each child
 * element then passes its attributes to the matching setter of that same manager, so children work
 * only after the root has been handled. Missing or empty attributes leave the manager's defaults
 * in place.
 */
package com.velvevo.m.userldap;

import com.velvevo.src.search.helpers.util.ObjectConverter;

import eu.velvevo.core.universe.UniverseSubLoaderBase;

import org.xml.sax.Attributes;

public class UserLdapMgrLoader extends UniverseSubLoaderBase {
	protected UserLdapMgr fCurrentUserMgr = null;
	
	public UserLdapMgrLoader() {
	}

	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		boolean vResult = true;
		if (isRootElt()) { // <ldap rolesForLdapUsers="consultant">
			this.fCurrentUserMgr = new UserLdapMgr(this.fUniverse);
			this.fUniverse.wSetUserMgr(this.fCurrentUserMgr);
			String vRoles = pAttributes.getValue("rolesForLdapUsers");
			if(vRoles != null){
				// The rolesForLdapUsers value is split into a list by ObjectConverter and later
				// granted to every LDAP user.
				String[] vRolesList = ObjectConverter.getStringList(vRoles);
				this.fCurrentUserMgr.wSetDefaultLdapRoles(vRolesList);
			}
		} else if ("envContext" == pLocalName) { // <envContext key="java.naming.factory.initial" value="com.sun.jndi.ldap.LdapCtxFactory" />
			String vKey = pAttributes.getValue("key");
			String vValue = pAttributes.getValue("value");
			this.fCurrentUserMgr.wSetEnvContext(vKey, vValue);
		} else if ("refreshInterval" == pLocalName) { // <refreshInterval second="21600" />
			String vValue = pAttributes.getValue("second");
			if (vValue != null && vValue.length()>0) {
				// Seconds are turned into ms, e.g. second=21600 gives 21600000; a non-numeric
				// value makes Long.parseLong throw.
				this.fCurrentUserMgr.wSetRefreshInterval(Long.parseLong(vValue) * 1000);
			}
		} else if ("userSessionTimeOut" == pLocalName) { // <userSessionTimeOut second="120" />
			String vValue = pAttributes.getValue("second");
			if (vValue != null && vValue.length()>0) {
				this.fCurrentUserMgr.wSetUserSessionTimeout(Long.parseLong(vValue) * 1000);
			}
		} else if ("authByDn" == pLocalName) { // <authByDn dnPattern="uid={0},ou=people,o=example" />
			String vValue = pAttributes.getValue("dnPattern");
			if (vValue != null && vValue.length()>0) {
				this.fCurrentUserMgr.wSetDnPattern(vValue);
			}
			// allowCheckWithoutCredential is read in both authByDn and authBySearch, and whichever
			// element is read last sets it.
			vValue = pAttributes.getValue("allowCheckWithoutCredential");
			if (vValue != null && vValue.length()>0) {
				this.fCurrentUserMgr.setAllowCheckWithoutCredential(Boolean.valueOf(vValue));
			}
		} else if ("authBySearch" == pLocalName) { // <authBySearch searchPattern="(uid={0})" />
			// searchPattern, baseNamePattern and scope each switch the manager to search mode;
			// only scope creates the search controls.
			String vValue = pAttributes.getValue("searchPattern");
			if (vValue != null && vValue.length()>0) {
				this.fCurrentUserMgr.wSetSearchPattern(vValue);
			}
			vValue = pAttributes.getValue("baseNamePattern");
			if (vValue != null && vValue.length()>0) {
				this.fCurrentUserMgr.wSetSearchBaseName(vValue);
			}
			vValue = pAttributes.getValue("scope");
			if (vValue != null && vValue.length()>0) {
				this.fCurrentUserMgr.wSetSearchControls(vValue);
			}
			vValue = pAttributes.getValue("checkAuthOnDnResult");
			if (vValue != null && vValue.length()>0) {
				this.fCurrentUserMgr.wSetSearchCheckAuth(Boolean.valueOf(vValue));
			}
			vValue = pAttributes.getValue("allowCheckWithoutCredential");
			if (vValue != null && vValue.length()>0) {
				this.fCurrentUserMgr.setAllowCheckWithoutCredential(Boolean.valueOf(vValue));
			}
		}
		// Returns true for every element.
		return vResult;
	}
	
}
