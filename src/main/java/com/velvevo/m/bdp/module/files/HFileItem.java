/*
 * Shows a workspace item version as a WebDAV-style file. Subclasses set fItemDef and fItemType;
 * the shared methods here answer reads from the fields of fItemDef, map removal onto the
 * workspace, and pass copy and move to an HFileItemUnknown built for the same path and item.
 * Writes go through xFindModuleFiles, which finds the item type from space, code and stream and
 * then that type's files module. A subclass's xWriteItem then does the save. Two files are equal
 * when their paths match, ignoring case.
 */
package com.velvevo.m.bdp.module.files;

import com.velvevo.m.bdp.context.IContextBdp;
import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.IHItemDefVers;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.identif.HTreatIdentif;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.bdp.service.viewfiles.HFileItemUnknown;
import com.velvevo.m.bdp.service.viewfiles.IHFile;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatCopyMoveDel;
import com.velvevo.s.co.source.WNotAllowedException;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import java.util.Date;

/**
 * Un fichier est une représentation d'une URL mappée sur un item d'un workspace.
 * 
 *
 */
public abstract class HFileItem implements IHFile {

	/**
	 * Static, so every instance and subclass shares one trace registered under this class name.
	 */
	public static HTrace sTrace = HTraceMgr.hRegister(HFileItem.class.getName(), "Trace le traitement d'un item dans le module 'files'.");

	/**
	 * L'item accessible via le fichier
	 */
	protected HItemDefVers fItemDef = null;

	/**
	 * Le type d'item
	 */
	protected IHItemType fItemType = null;

	public IHItemDefVers hGetItemDefVers() {
		return fItemDef;
	}

	public IHItemType hGetItemType() {
		return fItemType;
	}

	/**
	 * Returns the raw status field of the definition, the same field that subclasses read as -1
	 * for an absent item.
	 */
	public int hGetLevelErrors() throws Exception {
		return fItemDef.fStatus;
	}

	@Override
	public String hGetVersion() throws Exception {
		return fItemDef.fVersion;
	}

	@Override
	public Date hGetModifDate() throws Exception {
		return fItemDef.fModifDt;
	}

	/**
	 * Si elle supprime le fichier, elle supprime l'item.
	 */
	@Override
	public int hRemove(WResultatCopyMoveDel pChildErrors, IHDialog pDialog) throws Exception {
		// The result is an HTTP status: 204 when the workspace reports the item removed, 409 when
		// it returns false, and 403 when removal throws WNotAllowedException. Any other exception
		// propagates.
		int vResult = 0;
		try {
			// The dialog context must be an IContextBdp for this cast to succeed. Its client id
			// goes with the removal, and null is passed as the third argument.
			if (fItemDef.hGetWorkspace().hRemoveItem(fItemDef.fSpace, fItemDef.fCode, null, ((IContextBdp) pDialog.hGetContext()).getClientId())) {
				vResult = 204;
			} else {
				vResult = 409;
			}
		} catch (WNotAllowedException e) {
			vResult = 403;
		}
		return vResult;
	}

	public abstract IHModuleFiles hGetModuleFiles() throws Exception;

	/**
	 * Délègue la copie à un fichier d'item inconnu de même chemin.
	 */
	@Override
	public int hCopyFrom(IHFile pFile, WResultatCopyMoveDel pChildErrors, IHDialog pDialog, IHRenamingPlan pRenamingPlan) throws Exception {
		// Each call builds a new HFileItemUnknown from this file's workspace, path, space and
		// code, and returns its result code unchanged.
		HFileItemUnknown vFileUnknown = new HFileItemUnknown(fItemDef.hGetWorkspace(), hGetPath(), fItemDef.fSpace, fItemDef.fCode);
		return vFileUnknown.hCopyFrom(pFile, pChildErrors, pDialog, pRenamingPlan);
	}

	/**
	 * Délègue le déplacement à un fichier d'item inconnu de même chemin.
	 */
	@Override
	public int hMoveFrom(IHFile pFile, WResultatCopyMoveDel pChildErrors, IHDialog pDialog, IHRenamingPlan pRenamingPlan) throws Exception {
		// Same delegation as hCopyFrom, applied to moves.
		HFileItemUnknown vFileUnknown = new HFileItemUnknown(fItemDef.hGetWorkspace(), hGetPath(), fItemDef.fSpace, fItemDef.fCode);
		return vFileUnknown.hMoveFrom(pFile, pChildErrors, pDialog, pRenamingPlan);
	}

	public abstract int xWriteItem(HStreamHandler pStream, IHDialog pDialog) throws Exception;

	/**
	 * Permet de sélectionner le module en charge de l'enregistrement.
	 */
	public IHModuleFiles xFindModuleFiles(IHWorkspace pWsp, String pSpace, String pCode, HStreamHandler pStream, String pCodeModuleFiles) throws Exception {
		// The module comes from the type that HTreatIdentif finds for the space, code and stream,
		// not from this file's own fItemType, so a different stream can select a different module.
		// The result stays null when no type is found, and the writers in this document answer 403
		// to null.
		IHModuleFiles vResult = null;
		IHItemType vItemType = HTreatIdentif.xFindItemType(pWsp, pSpace, pCode, pStream);
		if (vItemType != null) {
			vResult = (IHModuleFiles) vItemType.hGetModule(pCodeModuleFiles);
		}
		return vResult;
	}

	/**
	 * S'il ont les mêmes paths
	 */
	@Override
	public boolean equals(Object pObj) {
		try {
			// An object that is not an IHFile is never equal, and an exception while reading
			// either path also counts as not equal.
			return pObj instanceof IHFile && ((IHFile) pObj).hGetPath().equalsIgnoreCase(hGetPath());
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String hGetName() throws Exception {
		// The name is the item code alone, with no workspace or space.
		return fItemDef.fCode;
	}

	/**
	 * Par défaut, null.
	 */
	@Override
	public String hGetUriRes() {
		return null;
	}

}
