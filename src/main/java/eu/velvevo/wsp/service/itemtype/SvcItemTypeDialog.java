/*
 * Handles item-type requests. ShowState, the default, and Compile take a full URI and resolve its
 * workspace and item type, and Compile recompiles that type. List resolves only the workspace
 * named by the parameter. An unknown workspace raises an exception. Permissions are checked only
 * under enhanced security, and other actions go to the base dialog. The sender named by
 * sSvcItemTypeSender reads the results through getWorkspace and getItemType.
 */
package eu.velvevo.wsp.service.itemtype;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.repos.WspUri;

public class SvcItemTypeDialog extends SvcDialogBase {
	public static final String CDACTION_ShowState = "ShowState";
	public static final String CDACTION_Compile = "Compile";
	public static final String CDACTION_List = "List";
	/**
	 * Not final, so the sender name returned as the dialog result can be reassigned.
	 */
	public static String sSvcItemTypeSender = "SvcItemTypeSender";


	/**
	 * Set by xExecuteDialog. fItemType stays null for List, and both stay null for actions the
	 * base class handles.
	 */
	protected IHWorkspace fWorkspace = null;
	protected IItemType fItemType = null;

	public SvcItemTypeDialog(SvcItemType pService) {
		super(pService);
	}

	@Override
	public final Object getDialogResult(IExecFrame pExecFrame) {
		return sSvcItemTypeSender;
	}

	public final IHWorkspace getWorkspace() {
		return fWorkspace;
	}

	public final IItemType getItemType() {
		return fItemType;
	}

	@Override
	protected final String getDefaultCdAction() {
		return CDACTION_ShowState;
	}

	@Override
	protected final IDialog xExecuteDialog() throws Exception {
		IDialog vResult = this;
		String vCdAction = getCdAction();
		if (vCdAction.equals(CDACTION_ShowState) || vCdAction.equals(CDACTION_Compile)) {
			String vFullUri = getParam();
			// The full URI holds the workspace code and the source URI. The two WspUri extractors
			// take each part.
			String vWsp = WspUri.extractWspCdFromFullUri(vFullUri);
			fWorkspace = ((SvcItemType) fService).getRepository(this).getWsp(vWsp, true);
			if (fWorkspace == null) {
				throw LogMgr.newException(new StringBuilder().append("Le workspace '").append(vWsp).append("' est inconnu.").toString());
			}
			// Without enhanced security, no permission is checked here.
			if(ScSecurity.isEnhancedSecurity()) {
				if(vCdAction.equals(CDACTION_ShowState)) {
					fWorkspace.checkPermission(SvcItemType_Perms.ShowState, null);
				} else {
					fWorkspace.checkPermission(SvcItemType_Perms.Compile, null);
				}
			}
			fItemType = fWorkspace.hGetItemType(WspUri.extractSrcUriFromFullUri(vFullUri));
			// Recompiling comes after the permission check, so under enhanced security it needs
			// the Compile permission.
			if (vCdAction.equals(CDACTION_Compile)) {
				fItemType.compilAgain();
			}
		} else if (vCdAction.equals(CDACTION_List)) {
			String vWspCd = getParam();
			fWorkspace = ((SvcItemType) fService).getRepository(this).getWsp(vWspCd, true);
			if (fWorkspace == null) {
				throw LogMgr.newException(new StringBuilder().append("Le workspace '").append(vWspCd).append("' est inconnu.").toString());
			}
			if(ScSecurity.isEnhancedSecurity()) {
				fWorkspace.checkPermission(SvcItemType_Perms.List, null);
			}
		} else {
			vResult = super.xExecuteDialog();
		}
		return vResult;
	}

}
