/*
 * Layers local extension points over a parent ExtPoints. Reads check the local maps first and fall
 * back to the parent when there is no local entry, so a chain of layers resolves from the
 * innermost outward. A write is refused when the parent's effective level for the same key is at
 * least the incoming level, unless overwriteParent is set. Lists are merged, with local entries
 * replacing parent entries of the same code. Most methods are synchronized; getListEntries expects
 * the caller to hold this lock and locks the parent while reading it.
 */
package eu.velvevo.commons.extpoints;

public class SubExtPoints extends ExtPoints {
  protected ExtPoints fParent;

  public SubExtPoints(ExtPoints pParent) {
    super(false);
    assert pParent != null;
    fParent = pParent;
  }

  @Override
  public synchronized boolean setPref(String pCd, int pLevelAuthority, Object pValue, boolean pOverwriteParent) {
    // With a parent level of 2, a write at level 1 or 2 without overwrite returns false and
    // changes nothing, while level 3 goes on to the base class.
    if (!pOverwriteParent && fParent.getPrefLevel(pCd) >= pLevelAuthority) {
      return false;
    }
    return super.setPref(pCd, pLevelAuthority, pValue, pOverwriteParent);
  }

  @Override
  public synchronized boolean addToList(String pCdList, String pCdEntry, int pLevelAuthority, Object pValueEntry, float pSortKey, boolean pOverwriteParent) {
    // The same rule per list entry: only the parent's level for this list and entry code is
    // compared.
    if (!pOverwriteParent && fParent.getEntryListLevel(pCdList, pCdEntry) >= pLevelAuthority) {
      return false;
    }
    return super.addToList(pCdList, pCdEntry, pLevelAuthority, pValueEntry, pSortKey, pOverwriteParent);
  }

  @Override
  public synchronized void addRolePermList(RoleConfig pRoleConfig, int pLevelAuthority, boolean pOverwriteParent) {
    if (pRoleConfig.fName == null) {
      return;
    }
    // The role is created locally even if none of the fields below is accepted.
    Role vRole = fRoles.get(pRoleConfig.fName);
    if (vRole == null) {
      vRole = new Role(pRoleConfig.fName);
      fRoles.put(pRoleConfig.fName, vRole);
    }

    // Priority is replaced only when the incoming level beats the local level and, unless
    // overwriting, the parent's level. For example, local 1, parent 2 and incoming 2 fails on the
    // parent check.
    if (pRoleConfig.fPriority != null && vRole.fPriorityLevel < pLevelAuthority && (pOverwriteParent || fParent.getRolePriorityLevel(pRoleConfig.fName) < pLevelAuthority)) {
      vRole.fPriorityLevel = pLevelAuthority;
      vRole.fPriority = pRoleConfig.fPriority;
    }

    if (pRoleConfig.fSuperRole != null && vRole.fSuperRoleLevel < pLevelAuthority && (pOverwriteParent || fParent.getRoleSuperRoleLevel(pRoleConfig.fName) < pLevelAuthority)) {
      vRole.fSuperRoleLevel = pLevelAuthority;
      vRole.fSuperRole = pRoleConfig.fSuperRole;
    }

    // Deny, allow and erase are applied in that order. A permission listed in both deny and allow
    // at one level stays denied, because allow only replaces entries with a strictly lower level.
    if (pRoleConfig.fDeny != null) {
      for (String vPermName : pRoleConfig.fDeny) {
        if (pOverwriteParent || fParent.getRolePermLevel(pRoleConfig.fName, vPermName) < pLevelAuthority) {
          PermEntry vPermEntry = vRole.fPerms.get(vPermName);
          if (vPermEntry == null) {
            vPermEntry = new PermEntry(EAccess.denied, pLevelAuthority);
            vRole.fPerms.put(vPermName, vPermEntry);
          } else if (vPermEntry.fLevel < pLevelAuthority) {
            vPermEntry.fLevel = pLevelAuthority;
            vPermEntry.fValue = EAccess.denied;
          }
        }
      }
    }

    if (pRoleConfig.fAllow != null) {
      for (String vPermName : pRoleConfig.fAllow) {
        if (pOverwriteParent || fParent.getRolePermLevel(pRoleConfig.fName, vPermName) < pLevelAuthority) {
          PermEntry vPermEntry = vRole.fPerms.get(vPermName);
          if (vPermEntry == null) {
            vPermEntry = new PermEntry(EAccess.allowed, pLevelAuthority);
            vRole.fPerms.put(vPermName, vPermEntry);
          } else if (vPermEntry.fLevel < pLevelAuthority) {
            vPermEntry.fLevel = pLevelAuthority;
            vPermEntry.fValue = EAccess.allowed;
          }
        }
      }
    }

    // Erase records EAccess.unknown at this level, which then shadows any parent value for the
    // permission.
    if (pRoleConfig.fErase != null) {
      for (String vPermName : pRoleConfig.fErase) {
        if (pOverwriteParent || fParent.getRolePermLevel(pRoleConfig.fName, vPermName) < pLevelAuthority) {
          PermEntry vPermEntry = vRole.fPerms.get(vPermName);
          if (vPermEntry == null) {
            vPermEntry = new PermEntry(EAccess.unknown, pLevelAuthority);
            vRole.fPerms.put(vPermName, vPermEntry);
          } else if (vPermEntry.fLevel < pLevelAuthority) {
            vPermEntry.fLevel = pLevelAuthority;
            vPermEntry.fValue = EAccess.unknown;
          }
        }
      }
    }
  }

  @Override
  public synchronized Object getPref(String pCd, Object pDefaultValue) {
    // A local preference shadows the parent's preference whatever its level.
    Pref vPref = fPrefs.get(pCd);
    return vPref != null ? vPref.fValue : fParent.getPref(pCd, pDefaultValue);
  }

  @Override
  protected synchronized int getPrefLevel(String pCd) {
    Pref vPref = fPrefs.get(pCd);
    return vPref != null ? vPref.fLevel : fParent.getPrefLevel(pCd);
  }

  @Override
  protected synchronized int getEntryListLevel(String pCdList, String pCdEntry) {
    EPList vList = fLists.get(pCdList);
    if (vList == null) {
      return fParent.getEntryListLevel(pCdList, pCdEntry);
    }
    EntryList vEntry = vList.get(pCdEntry);
    if (vEntry == null) {
      return fParent.getEntryListLevel(pCdList, pCdEntry);
    }
    return vEntry.fLevel;
  }

  @Override
  protected EPList getListEntries(String pCdList) {
    // The parent's lock is taken separately, only around reads of the parent's list.
    assert Thread.holdsLock(this);
    EPList vParentList;
    synchronized (fParent) {
      vParentList = fParent.getListEntries(pCdList);
    }
    // If only one side has the list, that list is returned as is, with no copy; if both are
    // missing the result is null.
    if (vParentList == null) {
      return fLists.get(pCdList);
    }
    EPList vList = fLists.get(pCdList);
    if (vList == null) {
      return vParentList;
    }

    // Merged view of parent and local entries, cached on the local list.
    if (vList.fCacheMergeParent != null) {
      return vList.fCacheMergeParent;
    }
    // The parent list is cloned and the local entries are put over it, so a local entry replaces a
    // parent entry with the same code. The result is stored on the local list and returned on
    // later calls.
    EPList vResult;
    synchronized (fParent) {
      vResult = (EPList) vParentList.clone();
    }
    vResult.putAll(vList);
    vList.fCacheMergeParent = vResult;
    return vResult;
  }

  @Override
  protected synchronized boolean hasRoles() {
    return !fRoles.isEmpty() || fParent.hasRoles();
  }

  @Override
  protected synchronized int getRolePriority(String pRoleName) {
    Role vRole = fRoles.get(pRoleName);
    // A role that exists locally but whose priority level equals LEVEL_AUTHORITY_NONE still takes
    // its priority from the parent. A role added only for permissions therefore does not hide
    // inherited values.
    return vRole != null && vRole.fPriorityLevel != LEVEL_AUTHORITY_NONE ? vRole.fPriority : fParent.getRolePriority(pRoleName);
  }

  @Override
  protected synchronized int getRolePriorityLevel(String pRoleName) {
    Role vRole = fRoles.get(pRoleName);
    return vRole != null && vRole.fPriorityLevel != LEVEL_AUTHORITY_NONE ? vRole.fPriorityLevel : fParent.getRolePriorityLevel(pRoleName);
  }

  @Override
  protected synchronized String getRoleSuperRole(String pRoleName) {
    Role vRole = fRoles.get(pRoleName);
    // The super role and its level follow the same shadowing rule as priority.
    return vRole != null && vRole.fSuperRoleLevel != LEVEL_AUTHORITY_NONE ? vRole.fSuperRole : fParent.getRoleSuperRole(pRoleName);
  }

  @Override
  protected synchronized int getRoleSuperRoleLevel(String pRoleName) {
    Role vRole = fRoles.get(pRoleName);
    return vRole != null && vRole.fSuperRoleLevel != LEVEL_AUTHORITY_NONE ? vRole.fSuperRoleLevel : fParent.getRoleSuperRoleLevel(pRoleName);
  }

  @Override
  protected synchronized EAccess getRolePermAccess(String pRoleName, String pPermName) {
    // A local permission entry hides the parent's, including an erased one holding
    // EAccess.unknown; only a missing role or permission falls through.
    Role vRole = fRoles.get(pRoleName);
    if (vRole == null) {
      return fParent.getRolePermAccess(pRoleName, pPermName);
    }
    PermEntry vPermEntry  = vRole.fPerms.get(pPermName);
    return vPermEntry != null ? vPermEntry.fValue : fParent.getRolePermAccess(pRoleName, pPermName);
  }

  @Override
  protected synchronized int getRolePermLevel(String pRoleName, String pPermName) {
    Role vRole = fRoles.get(pRoleName);
    if (vRole == null) {
      return fParent.getRolePermLevel(pRoleName, pPermName);
    }
    PermEntry vPermEntry  = vRole.fPerms.get(pPermName);
    return vPermEntry != null ? vPermEntry.fLevel : fParent.getRolePermLevel(pRoleName, pPermName);
  }
}
