/*
 * User administration service that creates SvcAdminUserDialog instances and keeps the set of
 * property keys a user may change on their own account. The loader fills that set from allow and
 * deny lists.
 */
package eu.velvevo.wsp.service.adminuser;

import com.velvevo.m.co.donnee.IServiceData;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

import java.util.HashSet;
import java.util.Set;

public class SvcAdminUser extends SvcBase {

	protected IServiceData fCodeServiceRepos = IServiceData.NULL;
	protected Set<String> fUpdateCurrentUserPropsAllowed = new HashSet<String>();

	@Override
	public final ISvcDialog newDialog() {
		return new SvcAdminUserDialog(this);
	};

	public void checkUpdateCurrentUserProp(String pKeyProp, IUser pUser) {
		// Only the key decides; the user argument is not consulted, and an empty set rejects every
		// key.
		if (!fUpdateCurrentUserPropsAllowed.contains(pKeyProp))
			throw new SecurityException("UpdateCurrentUser : update property not allowed : " + pKeyProp);
	}

	protected Set<String> getUpdateCurrentUserPropsAllowed() {
		return fUpdateCurrentUserPropsAllowed;
	}
}
