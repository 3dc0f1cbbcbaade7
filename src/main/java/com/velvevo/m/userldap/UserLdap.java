/*
 * Represents a directory-backed user whose password is checked against an LDAP server through JNDI
 * and then kept in memory, so later checks can compare locally. checkPassword decides whether the
 * cached password is still usable, by idle time and by age, using limits read from the owning
 * UserLdapMgr. When the cached password is not usable, it runs either a direct bind with a DN
 * built from a pattern or a search followed by an optional bind, chosen by the manager's auth
 * mode. Both check methods set fPassword only on success, so a null fPassword means the next call
 * must ask the directory again.
 */
package com.velvevo.m.userldap;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IUserRoles;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.commons.user.UserBase;

import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.Rdn;

public class UserLdap extends UserBase implements IUserRolable {

	protected String fLastName = null;
	protected String fFirstName = null;
	protected String fAccount = null;
	protected String fEmail = null;
	/**
	 * Last password the directory accepted; null forces a directory check on the next
	 * checkPassword call and lets the manager drop this user when trimming its cache.
	 */
	protected String fPassword = null;
	protected long fLastRefresh;
	protected long fLastUse;
	protected UserLdapMgr fMgr = null;
	
	/**
	 * fPassword starts null, so the first checkPassword that gets past the credential test goes to
	 * the directory.
	 */
	protected UserLdap(String pAccount, UserLdapMgr pMgr){
		this.fAccount = pAccount;
		this.fLastRefresh = this.fLastUse = System.currentTimeMillis();
		this.fMgr = pMgr;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getAdapted(Class<T> pInterface) {
		// Both role interfaces are served by this object itself; any other type goes to UserBase.
		if (pInterface == IUserRolable.class) {
			return (T) this;
		} else if(pInterface == IUserRoles.class) {
			return (T) this;
		} else return super.getAdapted(pInterface);
	}

	@Override
	public int compareTo(Object pObject) {
		// Orders by account ignoring case; a non-IUser argument compares as 0.
		int vResult = 0;
		if (pObject instanceof IUser) {
			IUser vActeur = (IUser) pObject;
			vResult = this.getAccount().compareToIgnoreCase(vActeur.getAccount());
		}
		return vResult;
	}

	@Override
	public boolean equals(Object pObject) {
		// Equal only to an IUser whose account matches exactly, case included.
		boolean vResult = false;
		if (pObject instanceof IUser) {
			IUser vActeur = (IUser) pObject;
			vResult = this.getAccount().equals(vActeur.getAccount());
		}
		return vResult;
	}
	

	@Override
	public final String getAccount() {
		return fAccount;
	}


	@Override
	public final String getEmail() {
		return fEmail;
	}


	@Override
	public final String getLastName() {
		return fLastName;
	}


	@Override
	public final String getFirstName() {
		return fFirstName;
	}

	@Override
	public boolean isAnonymous(){
		return false;
	}

	@Override
	public boolean isSuperAdmin(){
		return false;
	}

	@Override
	public boolean checkPassword(String pPassword) throws Exception {
		// When the manager allows checks without credential, a null password still ends in false,
		// because both check methods return at once on null.
		if((pPassword == null || pPassword.isEmpty()) && !this.fMgr.fAllowCheckWithoutCredential)
			return false;
		else {
			long vCurrTime = System.currentTimeMillis();
			// The previous use time is read before fLastUse is updated, so the idle test measures
			// the gap since the last call.
			long vPrevUse = this.fLastUse;
			this.fLastUse = vCurrTime;
			if (this.fPassword != null) {
				// Example with the default timeout of 120000 ms: last use at 0 and now 130000
				// gives 120000 < 130000, so the cached password is dropped; a negative timeout or
				// interval skips its test.
				if (this.fMgr.fUserSessionTimeOut >= 0 && (vPrevUse + this.fMgr.fUserSessionTimeOut) < vCurrTime) {
					this.fPassword = null;
				} else if (this.fMgr.fRefreshInterval >= 0 && (this.fLastRefresh + this.fMgr.fRefreshInterval) < vCurrTime) {
					this.fPassword = null;
				}
			}
			if (this.fPassword == null) {
				// The refresh clock restarts on every directory check, whatever its outcome.
				this.fLastRefresh = vCurrTime;
				if (this.fMgr.fAuthMode == UserLdapMgr.AUTHMODE_DN) {
					xCheckUserByDn(pPassword);
				} else {
					xCheckUserBySearch(pPassword);
				}
			}
			// A cached password that differs from the given one is cleared, so the next call asks
			// the directory again.
			if (this.fPassword != null) {
				if (this.fPassword.equals(pPassword)) {
					return true;
				} else {
					this.fPassword = null;
				}
			}
			return false;
		}
	}
	
	/**
	 * Binds with the DN built from the DN pattern; keeps the password on success.
	 */
	protected void xCheckUserByDn(String pPassword) throws Exception {
		// Starting from null means any exit other than a successful bind leaves the user
		// unauthenticated.
		this.fPassword = null;
		if (pPassword == null) return;
		// fDnPattern must contain {0}; otherwise indexOf gives -1 and substring throws before any
		// connection.
		int vIdxUser = this.fMgr.fDnPattern.indexOf("{0}");
		// Example: pattern uid={0},ou=people,o=example and account a+b give
		// uid=a\+b,ou=people,o=example.
		String vDn = this.fMgr.fDnPattern.substring(0, vIdxUser)+Rdn.escapeValue(this.fAccount)+this.fMgr.fDnPattern.substring(vIdxUser+3);
		Hashtable<String, Object> vEnvContext = new Hashtable<String, Object>();
		vEnvContext.put(Context.INITIAL_CONTEXT_FACTORY, this.fMgr.fContextFactory);
		vEnvContext.put(Context.PROVIDER_URL, this.fMgr.fContextProviderUrl);
		vEnvContext.put(Context.SECURITY_AUTHENTICATION, this.fMgr.fContextSecurityAuth);
		vEnvContext.put(Context.SECURITY_PRINCIPAL, vDn);
		vEnvContext.put(Context.SECURITY_CREDENTIALS, pPassword.getBytes());
		try {
			// Creating the context performs the bind, so reaching the next line means the server
			// accepted the DN and password.
			InitialDirContext vCtx = new InitialDirContext(vEnvContext);
			this.fPassword = pPassword;
			vCtx.close();
		} catch (AuthenticationException e) {
			// do nothing
		} catch (Exception e) {
			// A rejected credential is caught above and only leaves fPassword null; any other
			// failure is rethrown as the exception returned by LogMgr.addMessage.
			throw LogMgr.addMessage(e, "Echec à la connection LDAP.");
		}
	}


	/**
	 * Searches the user entry, then optionally binds with the found DN; keeps the password on success.
	 */
	protected void xCheckUserBySearch(String pPassword) throws Exception {
		this.fPassword = null;
		if (pPassword == null) return;
		try {
			Hashtable<String, Object> vEnvContext = new Hashtable<String, Object>();
			// The base-name pattern gets the account escaped as a DN value, while the filter gets
			// filter-escaped values; in both, {0} is the account and {1} the password.
			Object[] vParams = new Object[]{Rdn.escapeValue(this.fAccount), pPassword};
			Object[] vFilterParams = new Object[]{xEscapeFilter(this.fAccount), xEscapeFilter(pPassword)};
			String vSearch = this.fMgr.fSearchPattern.format(vFilterParams);
			String vBaseName = (this.fMgr.fSearchBase != null) ? this.fMgr.fSearchBase.format(vParams) : "";
			vEnvContext.put(Context.INITIAL_CONTEXT_FACTORY, this.fMgr.fContextFactory);
			vEnvContext.put(Context.PROVIDER_URL, this.fMgr.fContextProviderUrl);
			vEnvContext.put(Context.SECURITY_AUTHENTICATION, this.fMgr.fContextSecurityAuth);
			// The search binds as the configured service principal when one is set; its credential
			// is added only together with a principal.
			if (this.fMgr.fSearchPrincipal != null && this.fMgr.fSearchPrincipal.length()>0) {
				vEnvContext.put(Context.SECURITY_PRINCIPAL, this.fMgr.fSearchPrincipal);
				if (this.fMgr.fSearchCredential != null && this.fMgr.fSearchCredential.length()>0) {
					vEnvContext.put(Context.SECURITY_CREDENTIALS, this.fMgr.fSearchCredential);
				}
			}
			InitialLdapContext vCtx = new InitialLdapContext(vEnvContext, null);
			try {
	            NamingEnumeration<SearchResult> vRes = vCtx.search(vBaseName, vSearch, this.fMgr.fSearchControls);
	            if (vRes != null) {
		            try {
		                // Only the first match is used.
		                if (vRes.hasMore()) {
		                	if (this.fMgr.fSearchCheckAuth) {
		                		SearchResult vSearchResult = vRes.next();
		                		// getName gives the entry name relative to the search base, so the
		                		// base is appended to form the full DN, e.g. uid=a plus
		                		// ou=people,o=example.
		                		String vUserDn = vSearchResult.getName();
		                		if (vBaseName != null && vBaseName.length()>0) {
		                			vUserDn += "," + vBaseName;
		                		}
		                		vCtx.addToEnvironment(Context.SECURITY_PRINCIPAL, vUserDn);
		                		vCtx.addToEnvironment(Context.SECURITY_CREDENTIALS, pPassword.getBytes());
		    					try {
		    						// reconnect binds again as the user; an
		    						// AuthenticationException here leaves fPassword null.
		    						vCtx.reconnect(null);
		    						this.fPassword = pPassword;
		    					} catch (AuthenticationException e) {
		    						// do nothing
		    					}
		                	} else {
		                		// With fSearchCheckAuth off, finding a matching entry is enough to
		                		// accept the password.
		                		this.fPassword = pPassword;
		                	}
		                }
		            } finally{
		            	vRes.close();
		            }
	            }
            } finally {
	            if (vCtx != null) {
	            	vCtx.close();
	            }
			}
		} catch (Exception e) {
			// Any other failure, including a rejected service-account bind, is rethrown with a
			// message.
			throw LogMgr.addMessage(e, "Echec à la connection LDAP.");
		}
	}

	/**
	 * Escapes a value for use inside an LDAP search filter (RFC 4515).
	 */
	protected static String xEscapeFilter(String pValue) {
		// Null passes through; e.g. a*(b) becomes a\2a\28b\29, and other characters are copied
		// unchanged.
		if (pValue == null) return null;
		StringBuilder vBuf = new StringBuilder(pValue.length());
		for (int i = 0; i < pValue.length(); i++) {
			char vChar = pValue.charAt(i);
			switch (vChar) {
			case '\\': vBuf.append("\\5c"); break;
			case '*': vBuf.append("\\2a"); break;
			case '(': vBuf.append("\\28"); break;
			case ')': vBuf.append("\\29"); break;
			case '\0': vBuf.append("\\00"); break;
			default: vBuf.append(vChar);
			}
		}
		return vBuf.toString();
	}

	@Override
	public Collection<String> getGrantedRoles() {
		// Every LDAP user returns the same list instance held by the manager.
		return this.fMgr.fDefaultLdapRoles;
	}


	@Override
	public Collection<String> getRefusedRoles() {
		return Collections.emptyList();
	}

	@Override
	public void overrideRoles(RolesSet pRoles) {
		pRoles.addAll(this.fMgr.fDefaultLdapRoles);
	}

	@Override
	public RolesSet getInheritedRoles() {
		// A new empty set is returned on each call.
		return new RolesSet();
	}
}
