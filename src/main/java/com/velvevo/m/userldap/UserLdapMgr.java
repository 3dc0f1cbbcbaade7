/*
 * Manages LDAP-backed users on top of the file-system user manager. It holds the connection,
 * authentication and cache settings that each UserLdap reads directly, and hands out UserLdap
 * objects on demand. getUser creates a user for any unknown account without contacting the
 * directory; the password check happens later, in UserLdap.checkPassword. The loader calls the
 * wSet methods while reading configuration, and whichever DN or search setter runs last decides
 * the auth mode.
 */
package com.velvevo.m.userldap;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.fs.UserMgrFs;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.naming.directory.SearchControls;

public class UserLdapMgr extends UserMgrFs implements IUserMgr {
	
	protected final static int AUTHMODE_DN = 1;
	protected final static int AUTHMODE_SEARCH = 2;
	
	protected String fContextFactory = "com.sun.jndi.ldap.LdapCtxFactory"; 
	protected String fContextProviderUrl = null;
	protected String fContextSecurityAuth = "simple";

	protected String fLastNameAttr = "sn";
	protected String fFirstNameAttr = "givenName";
	protected String fDisplayNameAttr = "displayName";
	protected String fEmailAttr = "mail";

	protected int fAuthMode = AUTHMODE_DN;
	protected String fDnPattern = null;
	/**
	 * When true, UserLdap.checkPassword goes on to the directory checks even with a null or empty
	 * password.
	 */
	protected Boolean fAllowCheckWithoutCredential = false;

	protected MessageFormat fSearchPattern = null;
	protected MessageFormat fSearchBase = null;
	protected String fSearchPrincipal = null;
	protected String fSearchCredential = null;
	protected SearchControls fSearchControls = null;
	/**
	 * In search mode, whether a found entry must also bind with the user's password.
	 */
	protected boolean fSearchCheckAuth = true;

	/**
	 * Defaults: 6 hours is 21600000 ms and the session timeout below is 2 minutes, 120000 ms; a
	 * negative value turns the matching test off in UserLdap.
	 */
	protected long fRefreshInterval = 6*60*60*1000;
	protected long fUserSessionTimeOut = 2*60*1000;
	protected int fMaxCachedUsers = 5000;
	
	protected List<String> fDefaultLdapRoles = new ArrayList<String>();

	public UserLdapMgr(IWUnivers pUnivers) {
		super(pUnivers, false, false);
	}

	@Override
	public synchronized IUser getUser(String pAccount) throws Exception {
		// xLoadUsers runs before the lookup for as long as fAllUsersLoaded is false.
		if (!this.fAllUsersLoaded) {
			xLoadUsers();
		}
		IUser vResult = this.fUsers.get(pAccount);
		if (vResult == null) {
			// Trimming happens only on a miss and drops only LDAP users with no cached password,
			// so the map may stay above the limit; e.g. with the default 5000, a map of 5001
			// entries triggers a pass.
			if(this.fUsers.size() > this.fMaxCachedUsers) {
				Iterator<?> vIt = this.fUsers.values().iterator();
				while(vIt.hasNext()) {
					Object vUser = vIt.next();
					if(vUser instanceof UserLdap) {
						if(((UserLdap)vUser).fPassword == null) {
							vIt.remove();
						}
					}
				}
			}
			// Any account name gets a user object; whether it exists in the directory is learned
			// only at password check.
			vResult = new UserLdap(pAccount, this);
			this.fUsers.put(pAccount, vResult);
		}
		return vResult;
	}

	@Override
	public boolean isUserUpdatable(IUser pUser) throws Exception{
		// LDAP users are never updatable here; other users follow the parent's rule.
		return pUser instanceof UserLdap ? false : super.isUserUpdatable(pUser);
	}

	// Pour le loader
	public void wSetEnvContext(String pKey, String pValue){
		// Principal and credentials become the search-mode service account; unknown keys are
		// ignored.
		if(pKey.equals("java.naming.factory.initial"))
			this.fContextFactory = pValue;
		else if(pKey.equals("java.naming.provider.url"))
			this.fContextProviderUrl = pValue;
		else if(pKey.equals("java.naming.security.authentication"))
			this.fContextSecurityAuth = pValue;
		else if(pKey.equals("java.naming.security.principal"))
			this.fSearchPrincipal = pValue;
		else if(pKey.equals("java.naming.security.credentials"))
			this.fSearchCredential = pValue;
	}
	
	public void wSetRefreshInterval(long pMs){
		this.fRefreshInterval = pMs;
	}
	
	public void wSetSearchCheckAuth(Boolean pVal) {
		this.fSearchCheckAuth = pVal;
	}
	
	public void wSetUserSessionTimeout(long pMs){
		this.fUserSessionTimeOut = pMs;
	}
	
	public void wSetMaxCachedUsers(int pCount){
		this.fMaxCachedUsers = pCount;
	}
	
	public void wSetDnPattern(String pPattern){
		this.fAuthMode = AUTHMODE_DN;
		this.fDnPattern = pPattern;
	}

	public void setAllowCheckWithoutCredential(Boolean pAllowCheckWithoutCredential) {
		this.fAllowCheckWithoutCredential = pAllowCheckWithoutCredential;
	}

	public void wSetSearchControls(String pScope){
		this.fAuthMode = AUTHMODE_SEARCH;
		if (this.fSearchControls == null) {
			this.fSearchControls = new SearchControls();
		}
		// A null or unrecognised scope falls back to one level.
		if (pScope == null) {
			this.fSearchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		} else if (pScope.equals("oneLevel")) {
			this.fSearchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		} else if (pScope.equals("subtree")) {
			this.fSearchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		} else if (pScope.equals("object")) {
			this.fSearchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
		} else {
			this.fSearchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		}
	}
	
	public void wSetSearchPattern(String pPattern){
		this.fAuthMode = AUTHMODE_SEARCH;
		this.fSearchPattern = new MessageFormat(pPattern);
	}
	
	public void wSetSearchBaseName(String pPattern){
		this.fAuthMode = AUTHMODE_SEARCH;
		this.fSearchBase = new MessageFormat(pPattern);
	}

	public void wSetDefaultLdapRoles(String[] pDefaultLdapRoles) {
		// The array-backed list is shared by every UserLdap through getGrantedRoles.
		this.fDefaultLdapRoles = Arrays.asList(pDefaultLdapRoles);
	}

}
