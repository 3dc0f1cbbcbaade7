/*
 * Runs user administration actions chosen by cdAction, with List as the default. Every action
 * except CurrentUser checks a permission when enhanced security is on, then reads, creates,
 * updates or deletes a user through the user manager, which is adapted to IUserUpdater for writes.
 * The affected user is kept in fCurrentUser, and errors from the user manager calls are caught
 * into fMessageException. Properties to write arrive in fParamProps; they must be set before
 * UpdateCurrentUser runs and are passed on unchanged for Create and Update.
 */
package eu.velvevo.wsp.service.adminuser;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserUpdater;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.Map;

public class SvcAdminUserDialog extends SvcDialogBase {
	// Les cdAction
	public static final String CDACTION_Display = "Display";
	public static final String CDACTION_List = "List";
	public static final String CDACTION_Create = "Create";
	public static final String CDACTION_Update = "Update";
	public static final String CDACTION_Drop = "Drop";
	public static final String CDACTION_CurrentUser = "CurrentUser";
	public static final String CDACTION_UpdateCurrentUser = "UpdateCurrentUser";

	public static final String RIGHT_ADMIN = "admin";

	// Nom de la classe de gestion des parametres initiaux
	public static String sParamsInit = "SvcAdminUserReader";
	// Nom de la classe de gestion du resultat
	public static String sDialogResult = "SvcAdminUserSender";

	public Map<String, Object> fParamProps = null;
	protected IUser fCurrentUser = null;
	protected ILogMsg fMessageException = null;

	public SvcAdminUserDialog(SvcAdminUser pService) {
		super(pService);
	}

	@Override
	public Object getParamsInitializer(IExecFrame pExecFrame) {
		return sParamsInit;
	}

	@Override
	public final Object getDialogResult(IExecFrame pExecFrame) {
		return sDialogResult;
	}

	public Map<String, Object> getParamProps() {
		return fParamProps;
	}

	public void setParamProps(Map<String, Object> pParamProps) {
		fParamProps = pParamProps;
	}

	@Override
	protected final String getDefaultCdAction() {
		return CDACTION_List;
	}

	@Override
	protected final IDialog xExecuteDialog() throws Exception {
		IDialog vResult = this;
		String vCdAction = getCdAction();
		// CurrentUser
		if (CDACTION_CurrentUser.equals(vCdAction)) {
			// CurrentUser needs no permission check; it only exposes the user bound to the
			// context.
			fCurrentUser = getContextUser();
		}
		// Display
		else if (CDACTION_Display.equals(vCdAction)) {
			// The permission check sits outside the try, so a refusal is thrown to the caller
			// instead of landing in fMessageException; the same holds for the other actions.
			if (ScSecurity.isEnhancedSecurity())
				getUniverse().checkPermission(SvcAdminUser_Perms.Display);
			try {
				String vAccount = getParam();
				// A null or empty account leaves fCurrentUser null, with no error recorded.
				if (vAccount != null && vAccount.length() > 0) {
					fCurrentUser = getUniverse().getUserMgr().getUser(vAccount);
				}
			} catch (Exception e) {
				fMessageException = LogMgr.getMessage(e);
			}
		}
		// List
		else if (CDACTION_List.equals(vCdAction)) {
			if (ScSecurity.isEnhancedSecurity())
				getUniverse().checkPermission(SvcAdminUser_Perms.List);
		}
		// Create
		else if (CDACTION_Create.equals(vCdAction)) {
			if (ScSecurity.isEnhancedSecurity())
				getUniverse().checkPermission(SvcAdminUser_Perms.Create);
			// Creation
			try {
				IUserUpdater vUserUpdater = getUniverse().getUserMgr().getAdapted(IUserUpdater.class);
				// Create and Update make the same updateUser call with the account from getParam,
				// then read the user back by that account into fCurrentUser.
				vUserUpdater.updateUser(getParam(), fParamProps);
				fCurrentUser = getUniverse().getUserMgr().getUser(getParam());
			} catch (Exception e) {
				fMessageException = LogMgr.getMessage(e);
			}
		}
		// UpdateCurrentUser
		else if (CDACTION_UpdateCurrentUser.equals(vCdAction)) {
			// Permission d'updater l'utilisateur courant
			fCurrentUser = getContextUser();
			if (ScSecurity.isEnhancedSecurity())
				getUniverse().checkPermission(SvcAdminUser_Perms.UpdateCurrentUser);

			SvcAdminUser vSvcAdminUser = (SvcAdminUser) getService();
			// Every submitted key is checked before any write, and one disallowed key throws a
			// SecurityException out of the method, so nothing is updated. For example, with only
			// email allowed, submitting email and password is rejected on password.
			for (String vKeyProp : fParamProps.keySet()) {
				vSvcAdminUser.checkUpdateCurrentUserProp(vKeyProp, fCurrentUser);
			}
			// modification de l'utilisateur
			try {
				IUserUpdater vUserUpdater = getUniverse().getUserMgr().getAdapted(IUserUpdater.class);
				// Only the context user's own account is written, whatever getParam holds.
				vUserUpdater.updateUser(fCurrentUser.getAccount(), fParamProps);
			} catch (Exception e) {
				fMessageException = LogMgr.getMessage(e);
			}
		}
		// Update
		else if (CDACTION_Update.equals(vCdAction)) {
			if (ScSecurity.isEnhancedSecurity())
				getUniverse().checkPermission(SvcAdminUser_Perms.Update);
			// Modification
			try {
				IUserUpdater vUserUpdater = getUniverse().getUserMgr().getAdapted(IUserUpdater.class);
				vUserUpdater.updateUser(getParam(), fParamProps);
				fCurrentUser = getUniverse().getUserMgr().getUser(getParam());
			} catch (Exception e) {
				fMessageException = LogMgr.getMessage(e);
			}
		}
		// Drop
		else if (CDACTION_Drop.equals(vCdAction)) {
			if (ScSecurity.isEnhancedSecurity())
				getUniverse().checkPermission(SvcAdminUser_Perms.Drop);
			// Suppression
			try {
				// Drop leaves fCurrentUser null; the outcome shows only through fMessageException
				// being set or not.
				getUniverse().getUserMgr().getAdapted(IUserUpdater.class).deleteUser(getParam());
			} catch (Exception e) {
				fMessageException = LogMgr.getMessage(e);
			}
		} else {
			// Unknown actions go to the base dialog, and the dialog it returns becomes the result.
			vResult = super.xExecuteDialog();
		}

		return vResult;
	}

	public final IUser getCurrentUser() {
		return fCurrentUser;
	}

	public ILogMsg getError() {
		return fMessageException;
	}
}
