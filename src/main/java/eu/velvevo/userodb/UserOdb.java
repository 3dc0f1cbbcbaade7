/*
 * Represents one account, either a user or a group, of an OrientDB-backed user manager. It joins
 * the manager's in-memory entry (account, type, record id, groups, roles) with the stored record
 * value, which is loaded on first use from the thread-local database and cached in fValue.
 * Password checks, JSON output and extended properties go to the auth method named in the user
 * record, which is looked up through the manager. After the manager changes an account,
 * resetAfterChange must be called so that cached state is replaced.
 */
package eu.velvevo.userodb;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.security.IUserRoles;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserGroupable;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.commons.user.IUserTouchStampable;
import eu.velvevo.commons.user.UserBase;
import eu.velvevo.commons.util.collections.CollectionUtil;
import eu.velvevo.commons.util.collections.IteratorWrapperBase;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.userodb.config.UserOdbTypes;
import eu.velvevo.userodb.struct.lib.ValueGroup;
import eu.velvevo.userodb.struct.lib.ValueUser;
import eu.velvevo.userodb.struct.lib.ValueUserGroupAbstract;
import eu.velvevo.wspodb.auth.IOdbUserAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UserOdb extends UserBase implements IUserGroupable, IUserRolable, IUserTouchStampable, IOdbUserAdapter {
  
  /**
   * Pause (ms) après un contrôle de mot de passe en échec (AuthMethodIntern), pour freiner les essais en série ; 0 : aucune.
   */
  public static long sTimeSleepWhenCheckingPasswordFailed = 1000;

  /**
   * Owning manager; it supplies the database driver, the account map and the auth methods.
   */
  protected UserOdbMgr fUserMgr;
  /**
   * In-memory entry shared with the manager; it is swapped by resetAfterChange.
   */
  protected UserOdbMgr.UsrInMem fUserInMem;
  /**
   * Lazily loaded record value, shared by getValue, getValueUser and getValueGroup; null until the
   * first load.
   */
  protected ValueUserGroupAbstract<?> fValue;
  /**
   * Cleared by resetAfterChange together with the other cached state.
   */
  protected String fPasswordChecked = null;
  
  protected UserOdb(UserOdbMgr pUserMgr, UserOdbMgr.UsrInMem pUserInMem) {
    fUserMgr = pUserMgr;
    fUserInMem = pUserInMem;
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    if (pInterface == IUserGroupable.class) {
      return (T) this;
    } else if (pInterface == IUserRolable.class) {
      return (T) this;
    } else if (pInterface == IUserRoles.class) {
      return (T) this;
    } else if (pInterface == IUserTouchStampable.class) {
      return (T) this;
    } else if (pInterface == IOdbUserAdapter.class) {
      return (T) this;
    } else if (pInterface == IUserMgr.class) {
      return (T) fUserMgr;
    }
    return null;
  }

  @Override
  public String getAccount() {
    return fUserInMem.fAccount;
  }

  @Override
  public UserType getUserType() {
    return fUserInMem.getUserType();
  }

  @Override
  public String getEmail() {
    ValueUserGroupAbstract<?> vValue = getValue();
    return vValue != null ? vValue.getEmail() : null;
  }

  @Override
  public String getLastName() {
    // Groups carry no personal names, so the group record is never read here.
    if (getUserType() == UserType.group) return null;
    ValueUser vValue = getValueUser();
    return vValue != null ? vValue.getLastName() : null;
  }

  @Override
  public String getFirstName() {
    if (getUserType() == UserType.group) return null;
    ValueUser vValue = getValueUser();
    return vValue != null ? vValue.getFirstName() : null;
  }
  
  @Override
  public String getName() {
    if (getUserType() == UserType.group) {
      ValueGroup vValue = getValueGroup();
      return vValue != null ? vValue.getName() : null;
    }
    return super.getName();
  }

  @Override
  public boolean isAnonymous() {
    return false;
  }

  @Override
  public boolean isDisabled() {
    ValueUserGroupAbstract<?> vValue = getValue();
    return vValue != null ? vValue.isDisabled() : true;
  }

  @Override
  public boolean isSuperAdmin() {
    if (getUserType() == UserType.group) return false;
    ValueUser vValue = getValueUser();
    return vValue != null ? vValue.isSuperAdmin() : false;
  }
  
  @Override
  public boolean isDeleted() {
    ValueUserGroupAbstract<?> vValue = getValue();
    return vValue != null ? vValue.isDeleted() : true;
  }

  @Override
  public boolean checkPassword(String pPassword) {
    // Passing this check implies that a record was loaded, because isDisabled returns true when
    // there is none, so vValueUser below is not null.
    if(isDisabled()) return false;
    ValueUser vValueUser = getValueUser();
    return fUserMgr.getAuthMethod(vValueUser.getAuthMethod(), true).checkPassword(this, vValueUser, pPassword);
  }
  
  @Override
  public List<String> getGroups() throws Exception {
    if (fUserInMem.fGroups == null) return Collections.emptyList();
    ArrayList<String> vGroups = new ArrayList<>(fUserInMem.fGroups.length);
    for (UserOdbMgr.GroupInMem vGroup : fUserInMem.fGroups) {
      vGroups.add(vGroup.getAccount());
    }
    return vGroups;
  }
  
  @Override
  public String[] getFlattenedGroups() {
    return fUserInMem.getFlattenedGroups();
  }

  @Override
  public boolean isInGroup(String pGroup, boolean pRecursive) {
    UserOdbMgr.UsrInMem vUsr = fUserMgr.fUsers.get(pGroup);
    if (vUsr != null && vUsr.getUserType() == UserType.group) {
      return fUserInMem.isInGroup((UserOdbMgr.GroupInMem)vUsr, pRecursive);
    }
    return false;
  }
  
  @Override
  public Collection<String> getGrantedRoles() {
    if (fUserInMem.fGrantedRoles == null) return Collections.emptyList();
    // Read-only view over the in-memory array, so callers cannot change the stored roles through
    // it.
    return Collections.<String>unmodifiableCollection(Arrays.asList(fUserInMem.fGrantedRoles));
  }

  @Override
  public Collection<String> getRefusedRoles() {
     if (fUserInMem.fRefusedRoles == null) return Collections.emptyList();
    return Collections.<String>unmodifiableCollection(Arrays.asList(fUserInMem.fRefusedRoles));
  }
  
  @Override
  public void overrideRoles(RolesSet pRoles) {
     fUserInMem.overrideRoles(pRoles);
  }
  
  @Override
  public RolesSet getInheritedRoles() {
    return fUserInMem.getInheritedRoles();
  }
  
  @Override
  public Long getTouchStamp() {
    ValueUser vValue = getValueUser();
    // Returns the user record's stamp value, or null when there is no record.
    return vValue != null ? vValue.getStamp().getPojo() : null;
  }
  
  /**
   * Members are the records that link to this group through the membership reverse links; each
   * element is resolved through getUser only when next is called.
   */
  public Iterator<IUser> listMembers() {
    ValueGroup vGroup = getValueGroup();
    IValueRevLinks<?> vRevLinks = vGroup.getOwnerRecord().getRevLinks(UserOdbTypes.REVLINKS_USER_ISMEMBER);
    if (vRevLinks == null) return CollectionUtil.emptyIterator();
    return new IteratorWrapperBase<IUser>(vRevLinks.getLinks().iterator()) {
      @Override
      public IUser next() {
        ILink vLnk = (ILink) fSub.next();
        return UserOdb.this.getUser(vLnk.getLinkerId());
      }
    };
  }
  
  public int countMembers() {
    ValueGroup vGroup = getValueGroup();
    IValueRevLinks<?> vRevLinks = vGroup.getOwnerRecord().getRevLinks(UserOdbTypes.REVLINKS_USER_ISMEMBER);
    if (vRevLinks == null) return 0;
    // Counts the links without loading any member.
    return vRevLinks.getLinks().size();
  }
  
  protected ValueUserGroupAbstract<?> getValue() {
    // Loads the record at most once per instance; later calls return the cached value until
    // resetAfterChange replaces it.
    if (fUserInMem.fRid == null) return null;
    if (fValue == null) {
      fValue = (ValueUserGroupAbstract<?>)((IRecordStruct<IValue<?>>)fUserMgr.fDbDriver.getThreadLocalDatabase().load(fUserInMem.fRid )).getValue();
    }
    return fValue;
  }
  
  protected ValueUser getValueUser() {
    if (fUserInMem.fRid == null) return null;
    if (fValue == null) {
      fValue = (ValueUserGroupAbstract<?>)((IRecordStruct<IValue<?>>)fUserMgr.fDbDriver.getThreadLocalDatabase().load(fUserInMem.fRid )).getValue();
    }
    // The cast assumes that the loaded record is a user value.
    return (ValueUser)fValue;
  }
  
  protected ValueGroup getValueGroup() {
    if (fUserInMem.fRid == null) return null;
    if (fValue == null) {
      fValue = (ValueUserGroupAbstract<?>)((IRecordStruct<IValue<?>>)fUserMgr.fDbDriver.getThreadLocalDatabase().load(fUserInMem.fRid )).getValue();
    }
    // The cast assumes that the loaded record is a group value.
    return (ValueGroup)fValue;
  }
  
  public void resetAfterChange(UserOdbMgr.UsrInMem pUsrInMem, ValueUserGroupAbstract<?> pValueUser) {
    // Must be called after the manager updates this account, or the getters keep returning the old
    // record and display name.
    fUserInMem = pUsrInMem;
    fValue = pValueUser;
    fPasswordChecked = null;
    fDisplayName = null;
    fUserInMem.fAuthMethodDatas = null; // Some authMethod put data in here to avoid cost recalculation => clear as modifications occurs
  }
  
  @Override
  public void writeToJson(IJsonSerializer pSerializer, Object... pOptions) throws Exception {
    pSerializer.startObject();
    writeBasePropertiesToJson(pSerializer, pOptions);
    if (getUserType() == UserType.user) {
      pSerializer.key("authMethod");
      ValueUser vValueUser = getValueUser();
      pSerializer.valString(vValueUser.getAuthMethod());
      fUserMgr.getAuthMethod(vValueUser.getAuthMethod(), true).writeToJson(this, vValueUser, pSerializer, pOptions);
    }
    List<String> vGroups = getGroups();
    if (vGroups.size() > 0) {
      pSerializer.key("groups");
      pSerializer.valArray(vGroups);
    }
    Collection<String> vGrantedRoles = getGrantedRoles(); 
    if (vGrantedRoles.size() > 0) {
      pSerializer.key("grantedRoles");
      pSerializer.valArray(vGrantedRoles);
    }
    Collection<String> vRefusedRoles = getRefusedRoles(); 
    if (vRefusedRoles.size() > 0) {
      pSerializer.key("refusedRoles");
      pSerializer.valArray(vRefusedRoles);
    }
    
    // Read from the in-memory entry; may be null, hence the extra check.
    Set<String> vInheritedRoles = fUserInMem.getInheritedRoles();
    if(vInheritedRoles!=null && vInheritedRoles.size() > 0){
      pSerializer.key("inheritedRoles");
      pSerializer.valArray(vInheritedRoles);
    }
    
    // flattenedGroups is written only when the caller passes that option as true.
    if (Options.isTrue(pOptions, "flattenedGroups")) {
      pSerializer.key("flattenedGroups");
      pSerializer.valArray(getFlattenedGroups());
    }
    pSerializer.endObject();
  
  }
  
  @Override
  public Object getExtendedProperty(String pKey) {
    // Groups have no auth method, so they always yield null.
    if (getUserType() == UserType.user) {
      ValueUser vValueUser = getValueUser();
      return fUserMgr.getAuthMethod(vValueUser.getAuthMethod(), true).getProperty(pKey, this, vValueUser);
    }
    return null;
  }

  // IOdbUserAdapter :
  @Override
  public ORID getRid() {
    return fUserInMem.fRid;
  }

  @Override
  public IRecordStruct<IValue<?>> getRecord() {
    ValueUserGroupAbstract<?> vValue = getValue();
    return vValue.getOwnerRecord();
  }

  @Override
  public IUser getUser(ORID pRid) {
    // Its own record id returns this instance without touching the database.
    if (pRid.equals(fUserInMem.fRid)) {
      return this;
    }
    // Otherwise the value is loaded to find the account name, and the manager is asked for that
    // account.
    ValueUserGroupAbstract<?> vUserValue = (ValueUserGroupAbstract<?>) fUserMgr.fDbDriver.getThreadLocalDatabase().loadValue(pRid);
    if (vUserValue == null) {
      throw new ScException("Rid not found : "+pRid);
    }
    UserOdb vUserOdb;
    try {
      vUserOdb = (UserOdb) fUserMgr.getUser(vUserValue.getAccount());
    } catch (Exception e) {
      // Checked failures from the manager are rethrown as unchecked exceptions.
      throw TunneledException.wrap(e);
    }
    // Seeds the other instance's cache so that getValue does not load the same record again.
    vUserOdb.fValue = vUserValue;
    return vUserOdb;
  }

  /**
   * Data stored by an auth method on the in-memory entry; a value of another type yields null
   * instead of a cast error.
   */
  public <T> T getAuthMethodDatas(Class<T> pClass) {
    if (fUserInMem.fAuthMethodDatas == null) return null;
    if (pClass.isInstance(fUserInMem.fAuthMethodDatas)) return (T) fUserInMem.fAuthMethodDatas;
    return null;
  }

  public void setAuthMethodDatas(Object pAuthMethodDatas) {
    fUserInMem.fAuthMethodDatas = pAuthMethodDatas;
  }
  
}
