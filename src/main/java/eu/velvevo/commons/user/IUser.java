/*
 * Describes a user or group account as a Principal, with account name, personal names, email,
 * status flags, password checking, JSON output through an IJsonSerializer and lookup of extra
 * properties by name. The PROP_ constants give string names for these properties.
 */
package eu.velvevo.commons.user;

import eu.velvevo.commons.security.PermApplyOn;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.lang.IAdaptable;

import java.security.Principal;

public interface IUser extends Principal, IAdaptable, Comparable {
  
  /**
   * Tells whether the instance stands for a single user or a group.
   */
  public enum UserType {user, group};

  /** Nature des objets "utilisateur" sur lesquels s'appliquent les permissions. */
  public static final PermApplyOn PERM_APPLY_ON = new PermApplyOn("user");

	/**
	 * Property names, matching the getters below, usable as keys when reading or writing a user.
	 */
	public static final String PROP_ACCOUNT = "account";
	public static final String PROP_USERTYPE = "userType";
	public static final String PROP_LASTNAME = "lastName";
	public static final String PROP_FIRSTNAME = "firstName";
	public static final String PROP_GROUPNAME = "groupName";
	public static final String PROP_PASSWORD = "password";
	public static final String PROP_EMAIL = "email";
	public static final String PROP_ISSUPERADMIN = "isSuperAdmin";
	public static final String PROP_ISDISABLED = "isDisabled";
	public static final String PROP_ISDELETED = "isDeleted";
  public static final String PROP_PWD_DT = "pwdDt";

	String getAccount();

  UserType getUserType();

	String getLastName();

	String getFirstName();

  @Override
	String getName();

	String getEmail();

	boolean isAnonymous();

	boolean isSuperAdmin();

	boolean isDisabled();

	boolean isDeleted();

	/**
	 * Takes the password in clear text; implementations may throw while checking.
	 */
	boolean checkPassword(String pPasswordClear) throws Exception;

	/**
	 * How pParams are read is left to each implementation.
	 */
	void writeToJson(IJsonSerializer pSerializer, Object... pParams) throws Exception;

	/**
	 * Returns a property not covered by the getters above, looked up by name.
	 */
	Object getExtendedProperty(String pName);

}
