/*
 * Keeps a sorted in-memory map of users keyed by account, filled lazily from a source system.
 * Single accounts are loaded on first lookup. The whole "ac" folder is scanned once, when users
 * are first listed, counted or searched by prefix. The first lookup runs init, which seeds default
 * users only when the source reports content status -1, and applies forced users whatever that
 * status is. Creation and edits go through updateUser, which edits a cached or stored UserFs or
 * creates one. The empty account "" resolves to an anonymous user when that is allowed.
 */
package com.velvevo.m.co.user.fs;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.system.ISrcSystem;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserBrowser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserUpdater;
import eu.velvevo.commons.util.collections.CollectionUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Manager basé sur les SrcSystems.
 */
public class UserMgrFs implements IUserMgr, IUserUpdater, IUserBrowser {

  protected IWUnivers fUniverse;
  /** Le srcSystem contenant les sources des acteurs. */
  protected ISrcSystem fSrcSystemUsers;
  /** La map des acteurs chargé dans l'univers. */
  protected NavigableMap<String, IUser> fUsers = null;

  /**
   * Account to property map used by init only when the user source reports content status -1; the
   * keys are the ones updateUser reads.
   */
  protected Map<String, Map<String, Object>> fDefaultUsers;
  /**
   * Applied on init whatever the source status, so these properties overwrite what storage holds
   * for those accounts.
   */
  protected Map<String, Map<String, Object>> fForcedUsers;

  /** Est-ce que l'enssemble des acteurs du dossier à été ajouté à la map des acteurs. */
  protected boolean fAllUsersLoaded = false;

  /**
   * When true, the empty account "" is built in memory by xLoadUser instead of being read from the
   * source.
   */
  protected boolean fAnomyousUserAllowed = false;
  protected boolean fAnonymousUserIsSuperAdmin = false;

  /**
   * Constructeur.
   * @param pUniverse l'univers qui va cacher l'acteur
   *
   */
  public UserMgrFs(IWUnivers pUniverse, boolean pAnomyousUserAllowed, boolean pAnonymousUserIsSuperAdmin) {
    fUniverse = pUniverse;
    fAnomyousUserAllowed = pAnomyousUserAllowed;
    fAnonymousUserIsSuperAdmin = pAnonymousUserIsSuperAdmin;
  }

  /**
   * Runs its body once. fUsers is assigned before the seeding loops because updateUser calls
   * getUser, and a null map there would re-enter init.
   */
  protected void init() throws Exception {
    if (fUsers != null) {
      return;
    }
    fUsers = new TreeMap<>();
    boolean vNew = false;
    if (getSourceUsers() != null && getSourceUsers().getContentStatus() == -1) {
      vNew = true;
    }
    if (vNew && fDefaultUsers != null) {
      for (Map.Entry<String, Map<String, Object>> vEntry : fDefaultUsers.entrySet()) {
        Map<String, Object> vUser = vEntry.getValue();
        this.updateUser(vEntry.getKey(), vUser);
      }
    }
    if (fForcedUsers != null) {
      for (Map.Entry<String, Map<String, Object>> vEntry : fForcedUsers.entrySet()) {
        Map<String, Object> vUser = vEntry.getValue();
        this.updateUser(vEntry.getKey(), vUser);
      }
    }
  }

  /**
   * Returns this for the updater and browser interfaces and null for any other requested type.
   */
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    if (pInterface == IUserUpdater.class) {
      return (T) this;
    }
    if (pInterface == IUserBrowser.class) {
      return (T) this;
    }
    return null;
  }

  public void addDefaultUser(String pAccount, Map<String, Object> pProperties) {
    if (fDefaultUsers == null) {
      fDefaultUsers = new HashMap<>();
    }
    fDefaultUsers.put(pAccount, pProperties);
  }

  public void addForcedUser(String pAccount, Map<String, Object> pProperties) {
    if (fForcedUsers == null) {
      fForcedUsers = new HashMap<>();
    }
    fForcedUsers.put(pAccount, pProperties);
  }

  /**
   * Looks the account up first (loading it if needed), so an unknown account returns false without
   * touching storage; storage is deleted before the cache entry.
   */
  @Override
  public synchronized boolean deleteUser(String pAccount) throws Exception {
    UserFs vUser = (UserFs) getUser(pAccount);
    if (vUser != null) {
      UserFs.wDelete(this, pAccount);
      fUsers.remove(pAccount);
      return true;
    }
    return false;
  }

  @Override
  public synchronized IUser getUser(String pAccount) throws Exception {
    if (fUsers == null) {
      init();
    }
    // On a cache miss, xLoadUser caches a successful load, while an unknown account returns null
    // and is looked up in storage again on every call.
    IUser vResult = fUsers.get(pAccount);
    if (vResult == null) {
      vResult = xLoadUser(pAccount);
    }
    return vResult;
  }

  @Override
  public IUser getAnonymousUser() throws Exception {
    if (fUsers == null) {
      init();
    }
    // The anonymous user lives under the key ""; null is returned when anonymous access is off.
    return fAnomyousUserAllowed ? getUser("") : null;
  }

  @Override
  public synchronized Iterator<IUser> listAllUsers() throws Exception {
    // A failing scan is logged and the partial map is returned; fAllUsersLoaded then stays false,
    // so the next call scans again.
    if (!fAllUsersLoaded) {
      try {
        xLoadUsers();
      } catch (Exception e) {
        LogMgr.removeException(e);
      }
    }
    return fUsers.values().iterator();
  }

  @Override
  public synchronized int countAllUsers() throws Exception {
    if (!fAllUsersLoaded) {
      try {
        xLoadUsers();
      } catch (Exception e) {
        LogMgr.removeException(e);
      }
    }
    return fUsers.size();
  }

  @Override
  public Iterator<IUser> listUsers(IUser.UserType pType, String[] pFromGroups, boolean pFromGroupRecursively) throws Exception {
    // Group listings are not supported: a group type or any group filter yields nothing, and
    // pFromGroupRecursively is ignored.
    if (pType != null && pType == IUser.UserType.group) {
      return CollectionUtil.emptyIterator();
    }
    if (pFromGroups != null) {
      return CollectionUtil.emptyIterator();
    }
    return listAllUsers();
  }

  @Override
  public int countUsers(IUser.UserType pType, String[] pFromGroups, boolean pFromGroupRecursively) throws Exception {
    if (pType != null && pType == IUser.UserType.group) {
      return 0;
    }
    if (pFromGroups != null) {
      return 0;
    }
    return countAllUsers();
  }

  @Override
  public synchronized Iterator<IUser> listUsersStartWith(String pFirstChars, IUser.UserType pType, String[] pFromGroups, boolean pFromGroupRecursively) throws Exception {
    if (pFirstChars == null || pFirstChars.length() == 0) {
      return listUsers(pType, pFromGroups, pFromGroupRecursively);
    }
    if (pType != null && pType == IUser.UserType.group) {
      return CollectionUtil.emptyIterator();
    }
    if (pFromGroups != null) {
      return CollectionUtil.emptyIterator();
    }
    if (!fAllUsersLoaded) {
      try {
        xLoadUsers();
      } catch (Exception e) {
        LogMgr.removeException(e);
      }
    }
    // Borne max exclue : le préfixe avec son dernier caractère incrémenté.
    String vToKey = pFirstChars.substring(0, pFirstChars.length() - 1) + (char) (pFirstChars.charAt(pFirstChars.length() - 1) + 1);
    // Example: prefix "ab" gives the bound "ac", so the submap holds every key from "ab" inclusive
    // to "ac" exclusive, which is every account starting with "ab" in String order.
    return fUsers.subMap(pFirstChars, vToKey).values().iterator();
  }

  /**
   * Les acteurs Fs ont tous updatables sauf l'utilisateur pseudo anonymous.
   */
  @Override
  public boolean isUserUpdatable(IUser pUser) throws Exception {
    return !pUser.isAnonymous();
  }

  /**
   * Update d'un acteur.
   */
  @Override
  public synchronized boolean updateUser(String pAccount, Map<String, Object> pProps) throws Exception {
    // The result is true when an existing user was edited and false when a new one was created, or
    // when creation returned null.
    boolean vIsUpdated = true;
    try {
      // getUser checks the cache, then storage, so a stored but uncached user is edited rather
      // than recreated.
      IUser vUser = getUser(pAccount);
      // A missing string key passes null to hSet; a missing isDisabled becomes
      // String.valueOf(null), i.e. "null", which parses to false.
      if (vUser != null && vUser instanceof UserFs) {
        ((UserFs) vUser).hSet(pAccount, (String) pProps.get("password"), (String) pProps.get("lastName"),
            (String) pProps.get("firstName"), (String) pProps.get("email"), Boolean.parseBoolean(String.valueOf(pProps.get("isDisabled"))));
        // Roles and the super-admin flag change only when their keys are present, so absent keys
        // keep the current values.
        if (pProps.containsKey("grantedRoles")) {
          ((UserFs) vUser).hSetRole((List) pProps.get("grantedRoles"));
        }
        if (pProps.containsKey("isSuperAdmin")) {
          ((UserFs) vUser).hSetIsSuperAdmin(Boolean.parseBoolean(String.valueOf(pProps.get("isSuperAdmin"))));
        }
        vIsUpdated = true;
      } else {
        vUser = xCreateUser(pAccount);
        if (vUser != null) {
          ((UserFs) vUser).hSet(pAccount, (String) pProps.get("password"), (String) pProps.get("lastName"),
              (String) pProps.get("firstName"), (String) pProps.get("email"), Boolean.parseBoolean(String.valueOf(pProps.get("isDisabled"))));
          // Cached right after hSet, so later getUser calls return this instance instead of
          // reloading it.
          fUsers.put(pAccount, vUser);
          if (pProps.containsKey("grantedRoles")) {
            ((UserFs) vUser).hSetRole((List) pProps.get("grantedRoles"));
          }
          if (pProps.containsKey("isSuperAdmin")) {
            ((UserFs) vUser).hSetIsSuperAdmin(Boolean.parseBoolean(String.valueOf(pProps.get("isSuperAdmin"))));
          }
        }
        vIsUpdated = false;
      }
      return vIsUpdated;
    } catch (Exception e) {
      throw LogMgr.addMessage(e, "Erreur lors de l'update de l'acteur");
    }
  }

  // *************************** Gestion de l'univers et des sources

  /**
   * Retourne l'univers.
   *
   * @return l'univers
   */
  public IWUnivers getUniverse() {
    return fUniverse;
  }

  /**
   * Avec l'univers et le srcSystem des acteurs, on peut accéder au IProxySrc.
   * Si le srcSystem n'est pas défini le retour est null.
   *
   * @return la source.
   */
  public ISrcNode getSourceUsers() {
    try {
      // Null when no source system is set; xLoadUsers then scans an empty list and init skips
      // default seeding.
      return fSrcSystemUsers != null ? fSrcSystemUsers.getStartSrcNode() : null;
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Getting sources for user manager failed.");
    }
  }

  public void setSrcSystemUsers(ISrcSystem pSrcSystemUsers) {
    fSrcSystemUsers = pSrcSystemUsers;
  }

  protected void xLoadUsers() throws Exception {
    if (fUsers == null) {
      init();
    }
    // Every caller of xLoadUsers is synchronized, so the scan and fAllUsersLoaded change under the
    // manager's lock.
    assert Thread.holdsLock(this);
    // Without a source (e.g. UserLdapMgr, whose loader declares none) there is no stored user to load.
    List vFils = getSourceUsers() == null ? java.util.Collections.emptyList() : SrcFeaturePaths.findContentByPath(getSourceUsers(), "ac", false).listChildrenNames(null, 2);
    for (int i = 0; i < vFils.size(); i++) {
      String vID = null;
      try {
        vID = (String) vFils.get(i);
        // Empty names and names starting with '.' are skipped. Each failure is logged and the loop
        // goes on, so one unreadable user does not stop the scan.
        if (vID.length() > 0 && vID.charAt(0) != '.') {
          xLoadUser(vID);
        }
      } catch (Exception e) {
        LogMgr.publishException(e, "Erreur pour charger le userFS '" + vID + "'.");
      }
    }
    // Set even when some users failed, so those users are not retried by later listings.
    fAllUsersLoaded = true;
  }

  protected IUser xCreateUser(String pCodeActeur) throws Exception {
    return UserFs.wCreate(this, pCodeActeur);
  }

  protected IUser xLoadUser(String pAccount) throws Exception {
    IUser vResult;
    // The anonymous user is built fresh here with the configured super-admin flag and then cached
    // under "" like any other.
    if (fAnomyousUserAllowed && "".equals(pAccount)) {
      vResult = UserAnonymous.create(fAnonymousUserIsSuperAdmin);
    } else {
      vResult = UserFs.wLoad(this, pAccount);
    }

    if (vResult != null) {
      fUsers.put(pAccount, vResult);
    } else if (fUsers.size() == 0) {
      LogMgr.publishTrace("Aucun acteur de code '" + pAccount + "' dans l'espace acteur : " + getSourceUsers());
    }
    return vResult;
  }

}
