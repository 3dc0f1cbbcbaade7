/*
 * Keeps an in-memory index of records (XRaw) grouped by table, with directed links between records
 * through roles, and passes each change to storage hooks that subclasses implement. Tables,
 * per-table role arrays and per-table record lists are parallel arrays addressed by a table's
 * fIdx. A role's position in its tables' role arrays is the slot of that role's link lists inside
 * each record. The public add and remove methods are synchronized, change memory through the x
 * helpers (each calls its matching xStck hook) and then call xStckSave; table and role creation
 * call xStckSaveModele instead.
 */
package com.velvevo.s.co.indexeur.mem;

import com.velvevo.s.co.indexeur.IWIndexeur;
import com.velvevo.s.co.indexeur.IWRawDef;
import com.velvevo.s.co.indexeur.IWRequest;
import com.velvevo.s.co.indexeur.IWRole;
import com.velvevo.s.co.indexeur.IWTable;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.utils.HCollections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

public abstract class HIndexeur implements IWIndexeur{
	
	static public HTrace sTrace = HTraceMgr.hRegister(HIndexeurFs.class.getName(), "Serveur d'index FileSystem.");
	
	//Les tables - idx=position ds tableau
	protected HTable[] fTableIdx;
	
	//les roles - idx=position ds tableau 
	protected HRole[][] fRoleFromIdx;
	protected HRole[][] fRoleToIdx;
	
	//Les données - position ds liste
	//L'index des tables est identique à l'index des tableaux des Lies|Des
	protected List[] fRawsById;
	
	//Comparateur
	protected XRawComparator fRawComparator = new XRawComparator();

	public HIndexeur() throws Exception {
		super();
	}

	/**
	 * Throws, leaving no link, if either id is missing; throws if the link already exists.
	 */
	public synchronized void hAddLink(String pIdFrom, IWRole pRole, String pIdTo) throws Exception {
		xAddLink(pIdFrom, (HRole)pRole, pIdTo);
		xStckSave();
	}
	
	
	public synchronized void hAddOrUpdateRaw(IWRawDef pRawDef) throws Exception {
		WRawDef vRawDef = (WRawDef)pRawDef;
		int vTableIdx = vRawDef.fTable.fIdx;
		// binarySearch gives the position when found, otherwise -(insertion point)-1.
		int vRawIdx = Collections.binarySearch(fRawsById[vTableIdx], vRawDef.fId, fRawComparator);
		if(vRawIdx>=0) {
			XRaw vRaw = (XRaw)fRawsById[vTableIdx].get(vRawIdx);
			// Old values are dropped first, so a definition with null fValeurs leaves the record
			// with no values.
			vRaw.fValeurs=null;
			xSetIndex(vRawDef, vRaw);
		} else { // Si N'existe pas Ajoute
			XRaw vRaw = new XRaw(vTableIdx, vRawDef.fId);
			// Validation runs before insertion, so a rejected definition adds nothing to the
			// table.
			xSetIndex(vRawDef, vRaw);
			xAddRaw(vRaw);
		}
		xStckSave();
	}
	
	/**
	 * Throws from xAddRaw if the id is already present in the table.
	 */
	public synchronized void hAddRaw(IWRawDef pRawDef) throws Exception {
		WRawDef vRawDef = (WRawDef)pRawDef;
		XRaw vRaw = new XRaw(vRawDef.fTable.fIdx, vRawDef.fId);
		xSetIndex(vRawDef, vRaw);
		xAddRaw(vRaw);
		xStckSave();
	}

	public synchronized void hAddRaw(IWTable pTable, String pId) throws Exception {
		xAddRaw(new XRaw(((HTable)pTable).fIdx, pId));
		xStckSave();
	}

	public IWRawDef hCreateRawDef(IWTable pTable) {
		return new WRawDef((HTable)pTable);
	}

	public IWRequest hCreateRequest(IWTable pTable) {
		return new WRequestFs((HTable)pTable);
	}

	/**
	 * Checked once without the lock and again inside it, so two callers racing on the same role
	 * create it only once.
	 */
	public IWRole hGetOrCreateRole(IWTable pTableFrom, String pUrn, IWTable pTableTo) throws Exception {
		IWRole vRole = hGetRole(pTableFrom, pUrn, pTableTo);
		if (vRole != null)
			return vRole;
		synchronized (this) {
			// Autre chance :
			vRole = hGetRole(pTableFrom, pUrn, pTableTo);
			if (vRole != null)
				return vRole;
			// Dans tous les cas, on ajoute ce role dans l'IWIndexeur des roles.
			// Pour le nouveau role on ajoute aussi ses superRoles (peres) pas encore connus.
			int vIdxTableFrom = ((HTable)pTableFrom).fIdx;
			int vIdxTableTo = ((HTable)pTableTo).fIdx;
			HRole vResult = new HRole(pUrn, (HTable)pTableFrom, (HTable)pTableTo);
			HRole vCurrentRole = vResult;
			// Registers the new role in its source and target rows, then climbs fPere past
			// ancestors already in the source row and registers the first unknown one. Example:
			// role R with parent P unknown and grandparent G known adds R, then P, then stops when
			// G's chain runs out of unknown roles.
			do {
				// A longer copy replaces the row; existing entries keep their positions.
				HRole[] vRoleIdx = new HRole[fRoleFromIdx[vIdxTableFrom].length + 1];
				System.arraycopy(fRoleFromIdx[vIdxTableFrom], 0, vRoleIdx, 0, fRoleFromIdx[vIdxTableFrom].length);
				vRoleIdx[fRoleFromIdx[vIdxTableFrom].length] = vCurrentRole;
				fRoleFromIdx[vIdxTableFrom] = vRoleIdx;

				vRoleIdx = new HRole[fRoleToIdx[vIdxTableTo].length + 1];
				System.arraycopy(fRoleToIdx[vIdxTableTo], 0, vRoleIdx, 0, fRoleToIdx[vIdxTableTo].length);
				vRoleIdx[fRoleToIdx[vIdxTableTo].length] = vCurrentRole;
				fRoleToIdx[vIdxTableTo] = vRoleIdx;

				vCurrentRole = vCurrentRole.fPere;
				// Si j'ai un pere, je regarde si je le connais deja.
				while (vCurrentRole != null && xGetRoleFromIdx(vIdxTableFrom, vCurrentRole) >= 0) {
					vCurrentRole = vCurrentRole.fPere;
				}
			} while (vCurrentRole != null);
			xStckSaveModele();
			return vResult;
		}
	}

	/**
	 * Same double check as for roles, so a code is added at most once under concurrent calls.
	 */
	public IWTable hGetOrCreateTable(String pCode) throws Exception {
		IWTable vTable = hGetTable(pCode);
		if (vTable != null)
			return vTable;
		synchronized (this) {
			// Autre chance :
			vTable = hGetTable(pCode);
			if (vTable != null)
				return vTable;
			// Dans tous les cas, on ajoute cette table
			HTable vResult = new HTable(pCode, fTableIdx.length);
			// All three parallel arrays grow by one slot at index fTableIdx.length, the fIdx just
			// given to the new table.
			List[] vLists = new List[fRawsById.length + 1];
			System.arraycopy(fRawsById, 0, vLists, 0, fRawsById.length);
			vLists[fRawsById.length] = new ArrayList();
			fRawsById = vLists;

			HRole[][] vRolesIdx = new HRole[fRoleFromIdx.length + 1][];
			System.arraycopy(fRoleFromIdx, 0, vRolesIdx, 0, fRoleFromIdx.length);
			vRolesIdx[fRoleFromIdx.length] = new HRole[0];
			fRoleFromIdx = vRolesIdx;

			vRolesIdx = new HRole[fRoleToIdx.length + 1][];
			System.arraycopy(fRoleToIdx, 0, vRolesIdx, 0, fRoleToIdx.length);
			vRolesIdx[fRoleToIdx.length] = new HRole[0];
			fRoleToIdx = vRolesIdx;

			HTable[] vTableIdx = new HTable[fTableIdx.length + 1];
			System.arraycopy(fTableIdx, 0, vTableIdx, 0, fTableIdx.length);
			vTableIdx[fTableIdx.length] = vResult;
			fTableIdx = vTableIdx;

			xStckAddTable(vResult);
			xStckSaveModele();
			return vResult;
		}
	}

	/**
	 * Linear scan of the source table's roles; the target table is compared by identity and the
	 * first match wins.
	 */
	public IWRole hGetRole(IWTable pTableFrom, String pUrn, IWTable pTableTo) throws Exception {
		int vIdxTableFrom = ((HTable)pTableFrom).fIdx;
		HRole[] vRoles = fRoleFromIdx[vIdxTableFrom];
		for (int i = 0; i < vRoles.length; i++) {
			if (vRoles[i].hGetTableTo() == pTableTo && vRoles[i].hGetUrn().equals(pUrn)) {
				return vRoles[i];
			}
		}
		return null;
	}

	public IWTable hGetTable(String pCode) throws Exception {
		for (int i = 0; i < fTableIdx.length; i++) {
			if (fTableIdx[i].hGetCode().equals(pCode))
				return fTableIdx[i];
		}
		return null;
	}

	/**
	 * Returns 0 when either id is missing (only traced, not thrown) or the link does not exist,
	 * and 1 when a link is removed.
	 */
	public synchronized int hRemoveLink(String pIdFrom, IWRole pRole, String pIdTo) throws Exception {
		HRole vRole = (HRole)pRole;
		int vTableFromIdx = vRole.fTableFrom.fIdx;
		int vTableToIdx = vRole.fTableTo.fIdx;

		int vRoleFromIdx = xGetRoleFromIdx(vTableFromIdx, vRole);
		int vRoleToIdx = xGetRoleToIdx(vTableToIdx, vRole);

		XRaw vRawFrom = null;
		XRaw vRawTo = null;
		int vIntTemp = Collections.binarySearch(fRawsById[vTableFromIdx], pIdFrom, fRawComparator);
		if (vIntTemp < 0) { // ERROR
			if (sTrace.hIsActive()) {
				HLogMgr.hPublishTrace("Id '" + pIdFrom + "' in table " + vRole.hGetTableFrom().hGetCode() + " is missing.");
			}
			return 0;
		}
		vRawFrom = (XRaw)fRawsById[vTableFromIdx].get(vIntTemp);

		vIntTemp = Collections.binarySearch(fRawsById[vTableToIdx], pIdTo, fRawComparator);
		if (vIntTemp < 0) { // ERROR
			if (sTrace.hIsActive()) {
				HLogMgr.hPublishTrace("Id '" + pIdTo + "' in table " + vRole.hGetTableTo().hGetCode() + " is missing.");
			}
			return 0;
		}
		vRawTo = (XRaw)fRawsById[vTableToIdx].get(vIntTemp);
		int vResult = xRemoveLink(vRawFrom, vRawTo, vRoleFromIdx, vRoleToIdx);
		xStckSave();
		return vResult;
	}

	/**
	 * Returns 0 for an unknown id; otherwise removal also drops the record's links and, through
	 * composition roles, its target records.
	 */
	public synchronized int hRemoveRaw(IWTable pTable, String pId) throws Exception {
		int vRawIdx = Collections.binarySearch(fRawsById[((HTable)pTable).fIdx], pId, fRawComparator);
		if (vRawIdx < 0) {
			if (sTrace.hIsActive()) {
				HLogMgr.hPublishTrace("Id '" + pId + "' in table " + pTable.hGetCode() + " is missing.");
			}
			return 0;
		}
		int vResult = xRemoveRaw((XRaw)fRawsById[((HTable)pTable).fIdx].get(vRawIdx), vRawIdx);
		xStckSave();
		return vResult;
	}

	/**
	 * Not synchronized; the wrapper turns each record into its id.
	 */
	public Iterator hSelectIterator(IWRequest pRequest) throws Exception {
		return new XIteratorRawToString(xGetRequestRawIterator(pRequest));
	}

	/**
	 * The selection holds the same lock as the writers, so the raw lists do not change while it
	 * walks them. On ConcurrentModificationException the whole selection restarts with a fresh
	 * list, so no partial result is returned. It retries until one pass completes.
	 */
	public synchronized List hSelectList(IWRequest pRequest) throws Exception {
		List vResult = null;
		while(vResult==null) {
			try {
				vResult = new ArrayList();
				HCollections.hAppendCollection(vResult, hSelectIterator(pRequest));
			} catch(ConcurrentModificationException e) {
				vResult = null;
			}
		}
		return vResult;
	}

	
	
	/**
	 * Hooks called after memory has changed, with the same role slots and list positions that were
	 * used in memory.
	 */
	protected abstract void xStckAddLink(XRaw pRawFrom, int pRoleFromIdx, int pRoleToIdx, XRaw pRawTo) throws Exception;
	protected abstract void xStckAddRaw(XRaw pRaw, int pRawIdx) throws Exception;
	protected abstract void xStckAddTable(HTable pTable) throws Exception;
	protected abstract void xStckInit() throws Exception;
	protected abstract void xStckRaz() throws Exception;
	protected abstract void xStckRemoveLink(XRaw pRawFrom, int pRoleFromIdx, int pRoleToIdx, XRaw pRawTo) throws Exception;
	protected abstract void xStckRemoveRaw(XRaw pRaw, int pRawIdx) throws Exception;
	protected abstract void xStckSave() throws Exception;
	protected abstract void xStckSaveModele() throws Exception;
	
	
	
	
	
	/**
	 * Inserts the target into the source's fToLies slot and the source into the target's fFromLies
	 * slot, both kept sorted.
	 */
	protected final void xAddLink(String pIdFrom, HRole pRole, String pIdTo) throws Exception {
		int vTableFromIdx = pRole.fTableFrom.fIdx;
		int vTableToIdx = pRole.fTableTo.fIdx;

		int vRoleFromIdx = xGetRoleFromIdx(vTableFromIdx, pRole);
		int vRoleToIdx = xGetRoleToIdx(vTableToIdx, pRole);

		XRaw vRawFrom = null;
		XRaw vRawTo = null;
		int vIntTemp = Collections.binarySearch(fRawsById[vTableFromIdx], pIdFrom, fRawComparator);
		if (vIntTemp < 0) { // ERROR
			throw new Exception("Id '" + pIdFrom + "' in table " + pRole.hGetTableFrom().hGetCode() + " is missing.");
		}
		vRawFrom = (XRaw)fRawsById[vTableFromIdx].get(vIntTemp);

		vIntTemp = Collections.binarySearch(fRawsById[vTableToIdx], pIdTo, fRawComparator);
		if (vIntTemp < 0) { // ERROR
			throw new Exception("Id '" + pIdTo + "' in table " + pRole.hGetTableTo().hGetCode() + " is missing.");
		}
		vRawTo = (XRaw)fRawsById[vTableToIdx].get(vIntTemp);

		// fToLies grows on demand to roleIdx+1 entries, with a new list in each added slot.
		if (vRawFrom.fToLies.length <= vRoleFromIdx) {
			// Example: a length of 1 with role index 3 gives a new array of 4, with new lists in
			// slots 1 to 3.
			List[] vLists = new List[vRoleFromIdx + 1];
			System.arraycopy(vRawFrom.fToLies, 0, vLists, 0, vRawFrom.fToLies.length);
			for (int i = vRawFrom.fToLies.length; i < vLists.length; i++)
				vLists[i] = new ArrayList();
			vRawFrom.fToLies = vLists;
		}
		List vListTemp = vRawFrom.fToLies[vRoleFromIdx];
		vIntTemp = Collections.binarySearch(vListTemp, vRawTo);
		// Duplicates are checked only on the source side; the target side is taken to mirror it.
		if (vIntTemp >= 0) { // ERROR
			throw new Exception("Le role '" + pRole.hGetUrn() + "' entre les raws d'id '" + pIdFrom + "' et '" + pIdTo + "' existe déjà.");
		}
		vListTemp.add(-vIntTemp - 1, vRawTo);

		if (vRawTo.fFromLies.length <= vRoleToIdx) {
			List[] vLists = new List[vRoleToIdx + 1];
			System.arraycopy(vRawTo.fFromLies, 0, vLists, 0, vRawTo.fFromLies.length);
			for (int i = vRawTo.fFromLies.length; i < vLists.length; i++)
				vLists[i] = new ArrayList();
			vRawTo.fFromLies = vLists;
		}
		vListTemp = vRawTo.fFromLies[vRoleToIdx];
		// Uses the insertion point directly because, with the link absent from fToLies, the source
		// is absent here too; a result of -3 inserts at 2.
		vListTemp.add(-Collections.binarySearch(vListTemp, vRawFrom) - 1, vRawFrom);
		
		xStckAddLink(vRawFrom, vRoleFromIdx, vRoleToIdx, vRawTo);
	}

	protected final void xAddRaw(XRaw pRaw) throws Exception {
		// Place utile, calcule l'insertionPoint.
		int vRawIdx = -Collections.binarySearch(fRawsById[pRaw.fTableIdx], pRaw) - 1;
		if (vRawIdx < 0) {
			throw HLogMgr.hNewException("Id '" + pRaw.fId + "' in table " + fTableIdx[pRaw.fTableIdx] + " already exist.");
		}
		fRawsById[pRaw.fTableIdx].add(vRawIdx, pRaw);
		xStckAddRaw(pRaw, vRawIdx);
	}

	/**
	 * With no constraints, every record of the table is returned. Operator 2 starts from all
	 * records and operator 3 is rejected; any other first operator receives a null iterator. Each
	 * later constraint filters or combines the iterator built so far.
	 */
	protected final Iterator xGetRequestRawIterator(IWRequest pRequest) throws Exception {
		Iterator vResult = null;
		WRequestFs vReq = (WRequestFs)pRequest;
		int vIdxTable = vReq.fTable.fIdx;
		if (vReq.fConstraints.size() == 0) {
			vResult = fRawsById[vIdxTable].iterator();
		} else {
			XConstraint vConstraint = (XConstraint)vReq.fConstraints.get(0);
			// Operateur 2 : on part de toutes les raws de la table ; operateur 3 : union
			if (vConstraint.fOperator == 2) {
				vResult = fRawsById[vIdxTable].iterator();
			} else if (vConstraint.fOperator == 3) {
				throw HLogMgr.hNewException("A union operation can not be the first constraint in a IWRequest.");
			}
			vResult = vConstraint.xGetConstraintRawIterator(this, vResult, vIdxTable);
			for (int i = 1; i < vReq.fConstraints.size(); i++) {
				vConstraint = (XConstraint)vReq.fConstraints.get(i);
				vResult = vConstraint.xGetConstraintRawIterator(this, vResult, vIdxTable);
			}
		}
		return vResult;
	}

	// Recupere l'index d'un role donné dans un tableau    
    
	protected final int xGetRoleFromIdx(int pIdxTable, HRole pRole) {
		for (int i = 0; i < fRoleFromIdx[pIdxTable].length; i++) {
			if (fRoleFromIdx[pIdxTable][i] == pRole) {
				return i;
			}
		}
		return -1;
	}

	protected final int xGetRoleFromIdx(HRole pRole) {
		int vIdxTable = pRole.fTableFrom.fIdx;
		return xGetRoleFromIdx(vIdxTable, pRole);
	}

	protected final int xGetRoleToIdx(int pIdxTable, HRole pRole) {
		for (int i = 0; i < fRoleToIdx[pIdxTable].length; i++) {
			if (fRoleToIdx[pIdxTable][i] == pRole) {
				return i;
			}
		}
		return -1;
	}

	protected final int xGetRoleToIdx(HRole pRole) {
		int vIdxTable = pRole.fTableTo.fIdx;
		return xGetRoleToIdx(vIdxTable, pRole);
	}

	protected void xInit() throws Exception {
		xStckInit();
	}

	/**
	 * Resets to zero tables, so the loop creates no lists, before the storage hook is reset too.
	 */
	protected void xRaz() throws Exception {
		fTableIdx = new HTable[0];
		fRoleFromIdx = new HRole[0][0];
		fRoleToIdx = new HRole[0][0];
		fRawsById = new List[fTableIdx.length];
		for (int i = fRawsById.length - 1; i >= 0; i--) {
			fRawsById[i] = new ArrayList();
		}
		xStckRaz();
	}

	protected final int xRemoveLink(XRaw pRawFrom, XRaw pRawTo, int pRoleFromIdx, int pRoleToIdx) throws Exception {
		// A record whose fToLies is too short never had a link for this role and is treated as not
		// linked.
		int vIntTemp = pRawFrom.fToLies.length > pRoleFromIdx ? Collections.binarySearch(pRawFrom.fToLies[pRoleFromIdx], pRawTo) : -1;
		if (vIntTemp < 0) {
			if (sTrace.hIsActive())
				HLogMgr.hPublishTrace("The role '" + fRoleFromIdx[pRawFrom.fTableIdx][pRoleFromIdx]
						+ "' between Id '" + pRawFrom.fId + "' in " + fTableIdx[pRawFrom.fTableIdx] + " and Id '" + pRawTo.fId + "' in "
						+ fTableIdx[pRawTo.fTableIdx] + " does not exist.");
			return 0;
		}

		pRawFrom.fToLies[pRoleFromIdx].remove(vIntTemp);
		// Relies on both sides mirroring each other, as kept by xAddLink.
		pRawTo.fFromLies[pRoleToIdx].remove(Collections.binarySearch(pRawTo.fFromLies[pRoleToIdx], pRawFrom));
		
		xStckRemoveLink(pRawFrom, pRoleFromIdx, pRoleToIdx, pRawTo);
		
		return 1;
	}

	/**
	 * Outgoing links of composition roles remove their target records recursively (with index -1,
	 * so each is found by id); other outgoing and all incoming links are only unlinked. Lists are
	 * emptied from the end. Each inner loop ends because removing the partner also removes its
	 * entry from this record's list.
	 */
	protected final int xRemoveRaw(XRaw pRaw, int pRawIdx) throws Exception {
		int vTableIdx = pRaw.fTableIdx;
		XRaw pRawLie = null;
		boolean vSupprRecursif = false;
		for (int i = 0; i < pRaw.fToLies.length; i++) {
			// The slot i of fToLies is the role's index in the source table's row.
			if (fRoleFromIdx[vTableIdx][i].hIsComposition()) {
				while (pRaw.fToLies[i].size() > 0) {
					pRawLie = (XRaw)pRaw.fToLies[i].get(pRaw.fToLies[i].size() - 1);
					xRemoveRaw(pRawLie, -1);
					vSupprRecursif = true;
				}
			} else {
				while (pRaw.fToLies[i].size() > 0) {
					pRawLie = (XRaw)pRaw.fToLies[i].get(pRaw.fToLies[i].size() - 1);
					xRemoveLink(pRaw, pRawLie, i, xGetRoleToIdx(pRawLie.fTableIdx, fRoleFromIdx[vTableIdx][i]));
				}
			}
		}
		for (int i = 0; i < pRaw.fFromLies.length; i++) {
			while (pRaw.fFromLies[i].size() > 0) {
				pRawLie = (XRaw)pRaw.fFromLies[i].get(pRaw.fFromLies[i].size() - 1);
				xRemoveLink(pRawLie, pRaw, xGetRoleFromIdx(pRawLie.fTableIdx, fRoleToIdx[vTableIdx][i]), i);
			}
		}

		// Index inconnu ou decale par les suppressions recursives : on le recherche par id.
		if (vSupprRecursif || pRawIdx < 0) {
			int vRawIdx = Collections.binarySearch(fRawsById[vTableIdx], pRaw.fId, fRawComparator);
			if (vRawIdx >= 0)
				fRawsById[vTableIdx].remove(vRawIdx);
		} else {
			fRawsById[vTableIdx].remove(pRawIdx);
		}
		
		// The hook receives the index as passed, which may be -1.
		xStckRemoveRaw(pRaw, pRawIdx);
		return 1;
	}


	/**
	 * Copies the definition's values into the record, keeping the existing values when fValeurs is
	 * null. A null value fails if that index requires at least one occurrence. An ArrayList is
	 * checked against the minimum and the maximum (a maximum of 0 means no limit) and stored as an
	 * Object[]. Example: min 1 and max 3 reject a list of 4, while max 0 accepts 10. Any other
	 * value is stored as is.
	 */
	protected final void xSetIndex(WRawDef pRawDef, XRaw pRaw) throws Exception {
		// Set Index
		Object[] vVals = pRawDef.fValeurs;
		if (vVals != null) {
			pRaw.fValeurs = new Object[vVals.length];
			for (int i = 0; i < vVals.length; i++) {
				if (vVals[i] == null) {
					if (pRawDef.fTable.fIndex[i].fNbOccMin > 0)
						throw HLogMgr.hNewException("L'index '" + pRawDef.fTable.fIndex[i].fNom + "' de la table '" + pRawDef.fTable.fCode
								+ "' est obligatoire.");
				} else if (vVals[i] instanceof ArrayList) {
					HIndex vIndexDef = pRawDef.fTable.fIndex[i];
					ArrayList vList = (ArrayList)vVals[i];
					if (vList.size() < vIndexDef.fNbOccMin) {
						throw HLogMgr.hNewException("Le nombre d'occurence minimum de l'index '" + vIndexDef.fNom + "' de la table '"
								+ pRawDef.fTable.fCode + "' est de '" + vIndexDef.fNbOccMin
								+ "'. La 'raw' à insérer n'en contient que '" + vList.size() + "'.");
					}
					if (vList.size() > vIndexDef.fNbOccMax && vIndexDef.fNbOccMax > 0) {
						throw HLogMgr.hNewException("Le nombre d'occurence maximum de l'index '" + vIndexDef.fNom + "' de la table '"
								+ pRawDef.fTable.fCode + "' est de '" + vIndexDef.fNbOccMax
								+ "'. La 'raw' à insérer en contient '" + vList.size() + "'.");
					}
					Object[] vNewList = new Object[vList.size()];
					pRaw.fValeurs[i] = vNewList;
					for (int iList = 0; iList < vList.size(); iList++) {
						vNewList[iList] = vList.get(iList);
					}
				} else
					pRaw.fValeurs[i] = vVals[i];
			}
		}
	}

	/**
	 * Exposes record ids instead of records; remove is passed to the wrapped iterator.
	 */
	public static class XIteratorRawToString implements Iterator {

		Iterator fItRaws = null;

		public XIteratorRawToString(Iterator pItRaws) {
			fItRaws = pItRaws;
		}

		public boolean hasNext() {
			return fItRaws.hasNext();
		}

		public Object next() {
			return ((XRaw)fItRaws.next()).fId;
		}

		public void remove() {
			fItRaws.remove();
		}

	}
	
}
