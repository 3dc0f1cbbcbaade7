package eu.velvevo.userodb;

import com.orientechnologies.orient.core.hook.ORecordHook;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.iterator.ORecordIteratorCluster;
import com.orientechnologies.orient.core.record.ORecord;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.OStorage;
import com.velvevo.m.co.univers.IWUnivers;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserBrowser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserUpdater;
import eu.velvevo.commons.user.IUsersRenamable;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.collections.IteratorWrapperBase;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksMUBsp;
import eu.velvevo.userodb.authmethod.IAuthMethod;
import eu.velvevo.userodb.authmethod.intern.AuthMethodIntern;
import eu.velvevo.userodb.config.UserOdbTypes;
import eu.velvevo.userodb.struct.lib.ValueGroup;
import eu.velvevo.userodb.struct.lib.ValueUser;
import eu.velvevo.userodb.struct.lib.ValueUserGroupAbstract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Gestionnaire base sur une bdd Orient
 */
public class UserOdbMgr implements IUserMgr, IUserUpdater, IUserBrowser, ORecordHook {

  /**
   * Property key read by updateUser and set by init for default and forced users.
   */
  protected static final String CREATE_GROUP_IF_NONE = "CreateGroupIfNone";

  protected IWUnivers fUniverse;

  protected IDbDriver fDbDriver;

  protected List<IAuthMethod> fAuthMethods = new ArrayList<>();

  protected Map<String, Map<String, Object>> fDefaultUsers;

  protected Map<String, Map<String, Object>> fForcedUsers;

  // Compte du user anonyme
  protected String fAnonymousUserAccount;

  // Map des usr en mémoire system - (accelérateur)
  protected NavigableMap<String, UsrInMem> fUsers;

  // Utilisateur ou groupe en mémoire
  public static class UsrInMem implements Comparable {
    protected String fAccount;
    protected ORID fRid;
    // List des groupes auquel appartient cet utilisateur (seulement ceux qui sont déclarés directement dans le profil de cet utilisateur)
    protected GroupInMem[] fGroups;
    // roles octroyés par cet user
    protected String[] fGrantedRoles;
    // roles refusés par cet user
    protected String[] fRefusedRoles;
    // Immutables data issues des méthodes d'authentification
    protected Object fAuthMethodDatas = null;

    public String getAccount() {
      return fAccount;
    }

    public IUser.UserType getUserType() {
      return this instanceof GroupInMem ? IUser.UserType.group : IUser.UserType.user;
    }

    public ORID getRid() {
      return fRid;
    }

    // Modifie le roleset en applicant les grant/refuse roles de ce user ou groupe uniquement
    public void overrideRoles(RolesSet pRoles) {
      if (fGrantedRoles != null) {
        for (String vRole : fGrantedRoles)
          pRoles.add(vRole);
      }
      if (fRefusedRoles != null) {
        for (String vRole : fRefusedRoles)
          pRoles.remove(vRole);
      }
    }

    // Retourne le roleset de ce user hors les grant/refuse roles liés à cet user
    // En cas de groupes multiple, il y a donc possibilité de grant et refuse du même rôle.
    public RolesSet getInheritedRoles() {
      // Excludes this account's own grants and refusals. One group may grant and another refuse
      // the same role.
      RolesSet vRoles = new RolesSet();
      if (fGroups != null) {
        for (UsrInMem vGroup : fGroups) {
          vGroup.addRoles(vRoles);
        }
      }
      return vRoles;
    }

    /**
     * Parents are applied before this level's own grants and refusals, so the nearest level wins
     * over inherited roles.
     */
    protected void addRoles(RolesSet pRoles) {
      if (fGroups != null) {
        for (UsrInMem vGroup : fGroups) {
          vGroup.addRoles(pRoles);
        }
      }
      overrideRoles(pRoles);
    }

    public String[] getFlattenedGroups() {
      String[] vResult = new String[countGroups()];
      writeFlatGroups(vResult, 0);
      return vResult;
    }

    /**
     * Counts this account plus every ancestor path, so a group reached through two parents is
     * counted twice. A user in A and B, with A in C, gives 4 slots.
     */
    protected int countGroups() {
      if (fGroups == null)
        return 1;
      int vTotal = 0;
      for (UsrInMem vGroup : fGroups) {
        vTotal += vGroup.countGroups();
      }
      return vTotal + 1;
    }

    /**
     * Depth-first, ancestors before self, so this account always lands in the last slot. The
     * example above gives C, A, B, user.
     */
    protected int writeFlatGroups(String[] pResult, int pOffset) {
      if (fGroups != null) {
        for (UsrInMem vGroup : fGroups) {
          pOffset = vGroup.writeFlatGroups(pResult, pOffset);
        }
      }
      pResult[pOffset++] = fAccount;
      return pOffset;
    }

    /**
     * Anything that is not a UsrInMem compares as equal.
     */
    public int compareTo(Object pObject) {
      int vResult = 0;
      if (pObject instanceof UsrInMem) {
        UsrInMem vUser = (UsrInMem) pObject;
        vResult = getAccount().compareTo(vUser.getAccount());
      }
      return vResult;
    }

    public boolean isInGroup(GroupInMem pGroup, boolean pRecursive) {
      // Compares by identity, relying on fUsers holding one instance per account.
      if (fGroups != null) {
        for (int i = 0; i < fGroups.length; i++) {
          if (fGroups[i] == pGroup)
            return true;
          if (pRecursive) {
            if (fGroups[i].isInGroup(pGroup, pRecursive))
              return true;
          }
        }
      }
      return false;
    }
  }

  public static class GroupInMem extends UsrInMem {

    // Vérifie ue 'pGroupToSearch' n'est pas dans la hiérarchie de 'this'
    // Appelé pur vérifier la cohérence avant l'affectation du groupe 'this.pGroupToSearch'
    protected void checkCycle(GroupInMem pGroupToSearch, GroupInMem pFrom) {
      if (fGroups != null) {
        for (int i = 0; i < fGroups.length; i++) {
          if (fGroups[i] == pGroupToSearch)
            throw LogMgr.newException("Le groupe %1$s ne peut appartenir au groupe %2$s car %2$s appartient à %1$s (cycle infini).",
                pGroupToSearch.fAccount, pFrom.fAccount);
          fGroups[i].checkCycle(pGroupToSearch, pFrom);
        }
      }
    }

    /**
     * Includes this group itself. Keying by account merges ancestors shared by several groups.
     */
    protected void appendFlatGroups(Map<String, GroupInMem> pMap) {
      pMap.put(fAccount, this);
      if (fGroups != null) {
        for (GroupInMem vGroup : fGroups)
          vGroup.appendFlatGroups(pMap);
      }
    }

  }

  public UserOdbMgr(IWUnivers pUniverse, IDbDriver pDbDriver) {
    if (pDbDriver == null)
      throw new IllegalArgumentException("No dbDriver available.");
    fUniverse = pUniverse;
    fDbDriver = pDbDriver;
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    if (pInterface == IUserUpdater.class)
      return (T) this;
    if (pInterface == IUserBrowser.class)
      return (T) this;
    // A new renaming helper on each call.
    if (pInterface == IUsersRenamable.class)
      return (T) new UsersRenaming(this);
    return null;
  }

  public synchronized void initUserMgr() throws Exception {
    init();
  }

  /**
   * Ajoute un user par défaut qui est créé lors de la création du cluster des utilisateurs.<br/>
   * La propriété "isAnonymous" déclare cet utilisateur comme compte anonyme.
   * 
   * @param pAccount
   * @param pProperties
   */
  public void addDefaultUser(String pAccount, Map<String, Object> pProperties) {
    if (fDefaultUsers == null)
      fDefaultUsers = new HashMap<String, Map<String, Object>>();
    fDefaultUsers.put(pAccount, pProperties);
  }

  /**
   * Ajoute un user forcé qui est créé ou mis à jour à chaque initialisation du gestionnaire.<br/>
   * La propriété "isAnonymous" déclare cet utilisateur comme compte anonyme.
   * 
   * @param pAccount
   * @param pProperties
   */
  public void addForcedUser(String pAccount, Map<String, Object> pProperties) {
    if (fForcedUsers == null)
      fForcedUsers = new HashMap<String, Map<String, Object>>();
    fForcedUsers.put(pAccount, pProperties);
  }

  public void addAuthMethod(IAuthMethod pAuthMethod) {
    fAuthMethods.add(pAuthMethod);
  }

  public IAuthMethod getAuthMethod(String pCode, boolean pReturnDefaultIfNotFound) {
    // A null code is matched as "", the code given to the internal method added by endInit.
    String vCode = pCode != null ? pCode : "";
    for (IAuthMethod vAuthExe : fAuthMethods) {
      if (vAuthExe.getAuthCode().equals(vCode))
        return vAuthExe;
    }
    // With no match, the first registered method is the default, so at least one must be
    // registered. endInit adds the internal one when none was.
    return pReturnDefaultIfNotFound ? fAuthMethods.get(0) : null;
  }

  @Override
  public synchronized IUser getUser(String pAccount) throws Exception {
    if (fUsers == null)
      init();
    UsrInMem vUser = fUsers.get(pAccount);
    // Each call wraps the shared in-memory entry in a new UserOdb.
    return vUser != null ? new UserOdb(this, vUser) : null;
  }

  @Override
  public synchronized IUser getAnonymousUser() throws Exception {
    if (fUsers == null)
      init();
    if (fAnonymousUserAccount == null)
      return null;
    UsrInMem vUser = fUsers.get(fAnonymousUserAccount);
    // The anonymous account is created on first request with no properties, which makes it a live
    // user.
    if (vUser == null) {
      updateUser(fAnonymousUserAccount, Collections.emptyMap());
      vUser = fUsers.get(fAnonymousUserAccount);
    }
    return new UserOdbAnonymous(this, vUser);
  }

  @Override
  public synchronized Iterator<IUser> listAllUsers() throws Exception {
    if (fUsers == null)
      init();
    return new IteratorWrapperBase<IUser>(fUsers.values().iterator()) {
      @Override
      public IUser next() {
        // Yields entries in account order, each wrapped in a new UserOdb.
        return new UserOdb(UserOdbMgr.this, (UsrInMem) fSub.next());
      }
    };
  }

  @Override
  public synchronized int countAllUsers() throws Exception {
    if (fUsers == null)
      init();
    return fUsers.size();
  }

  @Override
  public synchronized Iterator<IUser> listUsers(IUser.UserType pType, String[] pFromGroups, final boolean pFromGroupRecursively) throws Exception {
    if (fUsers == null)
      init();
    return iterateUsers(fUsers, pType, pFromGroups, pFromGroupRecursively);
  }

  @Override
  public synchronized Iterator<IUser> listUsersStartWith(String pFirstChars, IUser.UserType pType, String[] pFromGroups, boolean pFromGroupRecursively)
      throws Exception {
    if (fUsers == null)
      init();
    if (pFirstChars == null || pFirstChars.length() == 0)
      return iterateUsers(fUsers, pType, pFromGroups, pFromGroupRecursively);
    // Exclusive upper bound for the prefix range: the last char is bumped by one, so "ab" gives
    // "ac" and subMap("ab", "ac") holds exactly the accounts starting with "ab".
    String vToKey = pFirstChars.substring(0, pFirstChars.length() - 1) + (char) (pFirstChars.charAt(pFirstChars.length() - 1) + 1);
    return iterateUsers(fUsers.subMap(pFirstChars, vToKey), pType, pFromGroups, pFromGroupRecursively);
  }

  protected Iterator<IUser> iterateUsers(SortedMap<String, UsrInMem> pUsers, IUser.UserType pType, String[] pFromGroups, final boolean pFromGroupRecursively)
      throws Exception {
    assert Thread.holdsLock(this);
    GroupInMem[] vGroups = listGroups(pFromGroups, false);
    final Iterator<UsrInMem> vIt = pUsers.values().iterator();
    return new IteratorBufferedNextBase<IUser>() {
      @Override
      public boolean hasNext() {
        if (fNext != null)
          return true;
        while (vIt.hasNext()) {
          UsrInMem vUsr = vIt.next();
          boolean vOk = true;
          if (pType != null)
            if (pType != vUsr.getUserType())
              vOk = false;
          if (vOk && vGroups != null) {
            vOk = false;
            for (GroupInMem vGroupInMem : vGroups) {
              // A listed group is returned along with its members.
              if (vUsr == vGroupInMem || vUsr.isInGroup(vGroupInMem, pFromGroupRecursively)) {
                vOk = true;
                break;
              }
            }
          }
          if (vOk) {
            fNext = new UserOdb(UserOdbMgr.this, vUsr);
            break;
          }
        }
        return fNext != null;
      }

    };
  }

  @Override
  public synchronized int countUsers(IUser.UserType pType, String[] pFromGroups, boolean pFromGroupRecursively) throws Exception {
    if (fUsers == null)
      init();
    GroupInMem[] vGroups = listGroups(pFromGroups, false);
    Iterator<UsrInMem> vIt = fUsers.values().iterator();
    int vResult = 0;
    while (vIt.hasNext()) {
      UsrInMem vUsr = vIt.next();
      boolean vOk = true;
      if (pType != null)
        if (pType != vUsr.getUserType())
          vOk = false;
      if (vOk && vGroups != null) {
        vOk = false;
        for (GroupInMem vGroupInMem : vGroups) {
          // Only members match here, the listed group itself is not counted.
          if (vUsr.isInGroup(vGroupInMem, pFromGroupRecursively)) {
            vOk = true;
            break;
          }
        }
      }
      if (vOk)
        vResult++;
    }
    return vResult;
  }

  protected GroupInMem[] listGroups(String[] pFromGroups, boolean pMergeParentGroups) {
    // Null means no group filter. Without merging, positions follow pFromGroups and unknown or
    // non-group accounts leave null slots.
    if (pFromGroups == null || pFromGroups.length == 0)
      return null;
    if (pMergeParentGroups) {
      // Construit cette liste de groupe en ajoutant récursivement les parents groupes
      Map<String, GroupInMem> vListGroups = new HashMap<String, GroupInMem>(pFromGroups.length + 10);
      for (String vAccount : pFromGroups) {
        UsrInMem vUsr = fUsers.get(vAccount);
        if (vUsr != null && vUsr.getUserType() == IUser.UserType.group)
          ((GroupInMem) vUsr).appendFlatGroups(vListGroups);
      }
      return vListGroups.values().toArray(new GroupInMem[vListGroups.size()]);
    } else {
      GroupInMem[] vGroups = new GroupInMem[pFromGroups.length];
      for (int i = 0; i < vGroups.length; i++) {
        UsrInMem vUsr = fUsers.get(pFromGroups[i]);
        if (vUsr != null && vUsr.getUserType() == IUser.UserType.group)
          vGroups[i] = (GroupInMem) vUsr;
      }
      return vGroups;
    }
  }

  @Override
  public boolean isUserUpdatable(IUser pUser) throws Exception {
    return true;
  }

  /**
   * Crée ou met à jour un profil utilisateur, de façon atomique.
   * 
   * @param pAccount
   *          <code>String</code> le login d'un utilisateur, il est fortement conseillé de conserver des caractères compatibles avec une URL simple
   *          (sans slash etc.). Noter que votre code client aura peut-être besoin de ce paramètre pour, par exemple, créer un répertoire de travail
   *          par utilisateur.
   * @param pProperties
   *          Table des couples (clef-valeur) permettant de créer ou modifier un utilisateur.
   * 
   *          Le paramètre facultatif &quot;userType&quot; prend comme valeurs possibles &quot;group&quot;
   *          ou &quot;user&quot;. Toutes les propriétés sont facultatives.
   * @return <code>boolean</code> <br/>
   *         <code>true</code> si l'utilisateur existait déjà et a été mis à jour. <br/>
   *         <code>false</code> si l'utilisateur a été créé. <br/>
   */
  @Override
  public synchronized boolean updateUser(String pAccount, Map<String, Object> pProperties) throws Exception {
    if (fUsers == null)
      init();
    IDatabase vDb = fDbDriver.getThreadLocalDatabase();
    boolean vCreated = false;
    // Absent key counts as false.
    Boolean vCreateGroupIfNone = (Boolean) pProperties.get(CREATE_GROUP_IF_NONE);
    vDb.begin();
    try {
      UsrInMem vUsr = fUsers.get(pAccount);
      IRecordStruct<IValue<?>> vRecord = null;
      ValueUserGroupAbstract<?> vValue = null;

      String vUserType = (String) pProperties.get("userType");

      if (vUsr != null) {
        // Un compte existe déjà pour ce nom
        vRecord = (IRecordStruct<IValue<?>>) vDb.load(vUsr.fRid);
        vValue = (ValueUserGroupAbstract<?>) vRecord.getValue();

        // On vérifie que si l'on demande de changer le compte, que c'est bien le même type, i.e. qu'il y a rien à changer ou bien que ça ne soit pas impacté
        if (vUserType != null) {
          if (vUsr.getUserType() == IUser.UserType.user && vUserType.equals(IUser.UserType.group.toString())) {
            // Opération convertir un user en un groupe
            vValue = new ValueGroup(pAccount, vRecord);
            // A new in-memory object replaces the old one so getUserType follows the new record
            // value.
            vUsr = new GroupInMem();
            vUsr.fAccount = pAccount;
            vRecord.setValue(vValue);
          } else if (vUsr.getUserType() == IUser.UserType.group && !vUserType.equals(IUser.UserType.group.toString())) {
            // le groupe est utiliser par des user pour leur définir des droits.
            // on vérifie que l'on peut bien effacer en testant s'il les relations inversé sont vide
            ValueRevLinksMUBsp<?> vRevLinks = vRecord.getRevLinks(UserOdbTypes.REVLINKS_USER_ISMEMBER);
            if (vRevLinks != null && vRevLinks.hasAtLeastOneRevLink()) {
              throw LogMgr.newException("'%s' is already a goup with members. It can not be switched to a user.", pAccount);
            }
            // Opération convertir un groupe en user
            vValue = new ValueUser(pAccount, vRecord);
            vUsr = new UsrInMem();
            vUsr.fAccount = pAccount;
            vRecord.setValue(vValue);
          }
        }
      }
      if (vUsr == null) {
        // Création d'un compte (user ou groupe)
        vCreated = true;
        vRecord = vDb.newRecord("users");

        if (vUserType != null && vUserType.equals(IUser.UserType.group.toString())) {
          vValue = new ValueGroup(pAccount, vRecord);
          vUsr = new GroupInMem();
          vUsr.fAccount = pAccount;
        } else {
          vValue = new ValueUser(pAccount, vRecord);
          vUsr = new UsrInMem();
          vUsr.fAccount = pAccount;
        }
        vRecord.setValue(vValue);
      }

      if (vUsr.getUserType() == IUser.UserType.user) {

        ValueUser vValueUser = (ValueUser) vValue;

        if (pProperties.containsKey("lastName"))
          vValueUser.setLastName(pProperties.get("lastName").toString());

        if (pProperties.containsKey("firstName"))
          vValueUser.setFirstName(pProperties.get("firstName").toString());

        if (pProperties.containsKey("authMethod")) {
          String vAuthCode = (String) pProperties.get("authMethod");
          // The old method's data is deleted only when the code changes. An unknown new code falls
          // back to the first registered method.
          IAuthMethod vCurrent = getAuthMethod(vValueUser.getAuthMethod(), false);
          if (vCurrent != null && !vCurrent.getAuthCode().equals(vAuthCode))
            vCurrent.deleteDatas(vValueUser);

          IAuthMethod vNewMethod = getAuthMethod(vAuthCode, true);
          vValueUser.setAuthMethod(vNewMethod.getAuthCode());
          vNewMethod.updateDatas(vValueUser, pProperties);

        } else {
          // Without "authMethod", the current method still receives the properties to update its
          // own data. An unknown current code updates nothing.
          IAuthMethod vCurrent = getAuthMethod(vValueUser.getAuthMethod(), false);
          if (vCurrent != null)
            vCurrent.updateDatas(vValueUser, pProperties);
        }

        if (pProperties.containsKey("email"))
          vValueUser.setEmail(pProperties.get("email").toString());

        // Only the exact string "true" enables super admin.
        if (pProperties.containsKey("isSuperAdmin"))
          vValueUser.setSuperAdmin(pProperties.get("isSuperAdmin").toString().equals("true"));

      } else {
        // un groupe
        ValueGroup vValueGroup = (ValueGroup) vValue;

        if (pProperties.containsKey("groupName")) {
          vValueGroup.setName(pProperties.get("groupName").toString());
        }
        if (pProperties.containsKey("email")) {
          vValueGroup.setEmail(pProperties.get("email").toString());
        }
      }

      // Leaving out "isDisabled" keeps a disabled account disabled; any other account is put live.
      if (pProperties.containsKey("isDisabled") && pProperties.get("isDisabled").toString().equals("true"))
        vValue.setStatus(ValueUserGroupAbstract.USERSTATUS_DISABLED);
      else if (pProperties.containsKey("isDisabled") || !vValue.isDisabled())
        vValue.setStatus(ValueUserGroupAbstract.USERSTATUS_LIVE);

      // On résoud les groupes d'appartenance (créés si CreateGroupIfNone, sinon ils doivent exister)
      if (pProperties.containsKey("groups")) {

        // The given list replaces all group memberships. Missing groups are created by a recursive
        // call on this same thread, which holds the lock already. Without CreateGroupIfNone they
        // must already exist.
        List<String> vList = (List<String>) pProperties.get("groups");
        UsrInMem[] vListUsr = new UsrInMem[vList.size()];
        for (int i = 0; i < vListUsr.length; i++) {
          String vGroupAccount = vList.get(i);
          vListUsr[i] = fUsers.get(vGroupAccount);
          if (vListUsr[i] == null) {
            if (vCreateGroupIfNone == null || !vCreateGroupIfNone)
              throw LogMgr.newException("Group '%s' is unknown.", vGroupAccount);
            Map<String, Object> vProps = new HashMap<>();
            vProps.put("userType", IUser.UserType.group.toString());
            updateUser(vGroupAccount, vProps);
            vListUsr[i] = fUsers.get(vGroupAccount);
          }
          if (!(vListUsr[i] instanceof GroupInMem))
            throw LogMgr.newException("'%s' is not a goup but is declared in the '%s' group list", vGroupAccount, pAccount);
          // Only an existing group can have members, so a freshly created account cannot close a
          // cycle and is not checked.
          if (!vCreated && vUsr instanceof GroupInMem)
            ((GroupInMem) vListUsr[i]).checkCycle((GroupInMem)vUsr, (GroupInMem) vListUsr[i]);
        }
        vValue.setGroups(vListUsr);
      }

      if (pProperties.containsKey("grantedRoles")) {
        List<String> vList = (List<String>) pProperties.get("grantedRoles");
        String[] vRoles = vList.toArray(new String[vList.size()]);
        vValue.setGrantedRoles(vRoles);
      }
      if (pProperties.containsKey("refusedRoles")) {
        List<String> vList = (List<String>) pProperties.get("refusedRoles");
        String[] vRoles = vList.toArray(new String[vList.size()]);
        vValue.setRefusedRoles(vRoles);
      }
      // Touch stamp is updated on every save, even if no property changed.
      vValue.getStamp().updateTouchStamp();
      vDb.save(vRecord);

      // Done after save so the record identity is read from the saved record.
      initUsr(vUsr, vValue);
      fUsers.put(pAccount, vUsr);

      // Refreshes the user bound to this thread so the rest of the request sees the new groups and
      // roles.
      IUser vCurrentUser = ThreadUser.getUser();
      if (vCurrentUser != null && vCurrentUser.getAccount().equals(pAccount) && vCurrentUser instanceof UserOdb) {
        // this thread user (just updated)
        ((UserOdb) vCurrentUser).resetAfterChange(vUsr, vValue);
      }

    } catch (Throwable e) {
      // Any failure, checked or not, rolls back the transaction and is rethrown wrapped.
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
    // True when the account already existed, false when it was created.
    return !vCreated;
  }

  /**
   * Supprime de façon définitive un utilisateur.
   * 
   * @param pAccount
   * @return <code>false</code>
   */
  @Override
  public synchronized boolean deleteUser(String pAccount) throws Exception {
    if (fUsers == null)
      init();
    UsrInMem vUser = fUsers.get(pAccount);
    if (vUser != null) {
      IDatabase vDb = fDbDriver.getThreadLocalDatabase();
      try {
        // During the delete, any user record updated as a side effect refreshes its in-memory
        // entry through onTrigger. The hook is removed in finally even when the delete fails.
        vDb.registerHook(this);
        vDb.begin();
        try {
          vDb.delete((ORecordInternal<?>) vDb.load(vUser.fRid));
        } catch (Throwable e) {
          vDb.rollback();
          throw TunneledException.wrap(e);
        }
        vDb.commit();
        // The in-memory entry is removed only after a successful commit.
        fUsers.remove(pAccount);
      } finally {
        vDb.unregisterHook(this);
      }
    }
    // Always false, whether or not the account existed.
    return false;
  }

  /**
   * Définit le compte utilisateur anonyme.
   * 
   * @param pAccount
   */
  public synchronized void setAnonymousUser(String pAccount) {
    // Stored for the next starts (init reads it) and applied at once: init calls this after reading it.
    // The session's storage: a rename calls this under the storage lock, where waiting for the
    // driver's monitor (held by acquireDatabase, which waits for that lock) deadlocks.
    fDbDriver.getThreadLocalDatabase().getStorage().setProperty("anonymousAccount", pAccount);
    fAnonymousUserAccount = pAccount;
  }

  /**
   * Initialise le cluster des users concerné
   * 
   * @throws Exception
   */
  protected void init() throws Exception {
    assert Thread.holdsLock(this);
    // fUsers is assigned before any loading so that the updateUser calls made below for default
    // and forced users find it non-null and do not re-enter init.
    if (fUsers != null)
      return;
    IDatabase vDb = fDbDriver.getThreadLocalDatabase();
    // Read before fUsers is stored: on a thread without a database session this fails without
    // leaving an empty map behind, so the next call loads the users again.
    boolean vNew = vDb.getClusterIdByName("users") < 0;
    fUsers = new TreeMap<String, UsrInMem>();

    UserOdbTypes.init();

    // A missing "users" cluster marks a fresh database: only then are default users created, while
    // forced users are reapplied on every init.
    if (vNew) {
      vDb.addCluster("users", OStorage.CLUSTER_TYPE.PHYSICAL, new Object[] { "users", -1 });
    } else {
      ORecordIteratorCluster<IRecordStruct<ValueUserGroupAbstract<?>>> vItUsers = vDb.browseCluster("users");
      loadUsers(vItUsers);
    }

    // Connait-on le compte de l'utilisateur anonymous
    String vAnonymousAccount = vDb.getStorage().getProperty("anonymousAccount");
    if (vAnonymousAccount != null)
      fAnonymousUserAccount = vAnonymousAccount;
    else
      fAnonymousUserAccount = "";

    if (vNew) {// Si c'est la première fois que l'on instancie le
               // manager
      // On peut créer les utilisateurs par défaut
      if (fDefaultUsers != null) {
        for (Map.Entry<String, Map<String, Object>> vEntry : fDefaultUsers.entrySet()) {
          Map<String, Object> vUser = vEntry.getValue();
          // Writes into the caller's map so that groups named by default users are created on the
          // fly.
          vUser.put(CREATE_GROUP_IF_NONE, Boolean.TRUE);
          updateUser(vEntry.getKey(), vUser);
          // "isAnonymous" must be a String. A null value gives false, and matching "true" ignores
          // case.
          if (Boolean.parseBoolean((String) vEntry.getValue().get("isAnonymous"))) {
            // Si l'utilisateur est anonyme on le déclare comme compte anonyme
            setAnonymousUser(vEntry.getKey());
          }
        }
      }
    }
    // On peut créer les utilisateurs forcés
    if (fForcedUsers != null)
      for (Map.Entry<String, Map<String, Object>> vEntry : fForcedUsers.entrySet()) {
        Map<String, Object> vUser = vEntry.getValue();
        vUser.put(CREATE_GROUP_IF_NONE, Boolean.TRUE);
        updateUser(vEntry.getKey(), vUser);
        if (Boolean.parseBoolean((String) vEntry.getValue().get("isAnonymous"))) {
          setAnonymousUser(vEntry.getKey());
        }
      }
  }

  /**
   * Records come in cluster order, so a group may already exist as a placeholder created by
   * initUsr for an earlier member. That entry is reused and filled here. A failing record is
   * logged and skipped.
   */
  protected void loadUsers(ORecordIteratorCluster<IRecordStruct<ValueUserGroupAbstract<?>>> pIterator) {
    // On boucle sur la liste des utilisateurs pour faire le fusionnement avec la version en memoire
    for (IRecordStruct<ValueUserGroupAbstract<?>> vRecord : pIterator)
      try {
        ValueUserGroupAbstract<?> vValue = vRecord.getValue();
        UsrInMem vUser = fUsers.get(vValue.getAccount());
        if (vUser == null) {
          vUser = vValue.getStruct() == UserOdbTypes.GROUP ? new GroupInMem() : new UsrInMem();
          vUser.fAccount = vValue.getAccount();
          fUsers.put(vUser.fAccount, vUser);
        }
        initUsr(vUser, vValue);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading user record failed : %s", vRecord.getIdentity());
      }
  }

  /**
   * Rebuilds groups and roles from the stored value and clears cached auth data. A named group not
   * yet known gets a placeholder GroupInMem. An account that is a plain user leaves its slot null.
   */
  protected void initUsr(UsrInMem pUser, ValueUserGroupAbstract<?> pValue) {
    pUser.fRid = pValue.getOwnerRecord().getIdentity();
    pUser.fGroups = null;
    String[] vGroups = pValue.getGroups();
    if (vGroups != null) {
      pUser.fGroups = new GroupInMem[vGroups.length];
      for (int i = 0; i < vGroups.length; i++) {
        UsrInMem vGroup = fUsers.get(vGroups[i]);
        if (vGroup == null) {
          vGroup = new GroupInMem();
          vGroup.fAccount = vGroups[i];
          fUsers.put(vGroup.fAccount, vGroup);
        }
        if (vGroup instanceof GroupInMem) {
          pUser.fGroups[i] = (GroupInMem) vGroup;
        }
      }
    }
    pUser.fGrantedRoles = pValue.getGrantedRoles();
    pUser.fRefusedRoles = pValue.getRefusedRoles();
    pUser.fAuthMethodDatas = null;
  }

  /**
   * @see com.orientechnologies.orient.core.hook.ORecordHook#onTrigger(com.orientechnologies.orient.core.hook.ORecordHook.TYPE,
   *      com.orientechnologies.orient.core.record.ORecord)
   */
  public RESULT onTrigger(com.orientechnologies.orient.core.hook.ORecordHook.TYPE pType, ORecord<?> pRecord) {
    assert Thread.holdsLock(this);
    // Only updates refresh memory. The hook never alters the record.
    if (pType != TYPE.AFTER_UPDATE)
      return RESULT.RECORD_NOT_CHANGED;
    if (pRecord instanceof IRecordStruct && ((IRecordStruct<?>) pRecord).getValue() instanceof ValueUserGroupAbstract) {
      ValueUserGroupAbstract<?> vUserValue = (ValueUserGroupAbstract<?>) ((IRecordStruct<?>) pRecord).getValue();
      initUsr(fUsers.get(vUserValue.getAccount()), vUserValue);
    }
    return RESULT.RECORD_NOT_CHANGED;
  }

  /**
   * Must run after all addAuthMethod calls, since it checks for an empty list.
   */
  public synchronized void endInit() throws Exception {
    // Ajoute la méthode d'authentification interne si aucune n'a été précédemment ajoutée
    if (fAuthMethods.size() == 0)
      fAuthMethods.add(new AuthMethodIntern(""));
  }

}
