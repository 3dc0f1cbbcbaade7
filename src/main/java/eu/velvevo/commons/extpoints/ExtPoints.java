package eu.velvevo.commons.extpoints;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.security.ScSecurityError;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Points d'extension d'un univers ou d'un atelier : préférences, listes d'entrées et configuration
 * des rôles (priorités, super-rôles, permissions autorisées / refusées). Chaque valeur est fixée avec
 * un niveau d'autorité : une valeur déjà fixée n'est remplacée que par un niveau strictement
 * supérieur. SubExtPoints ajoute une couche au-dessus d'un parent.
 * <p>
 * Permissions : pour chaque rôle de l'utilisateur (puis ses super-rôles), la règle de la permission la
 * plus spécifique (la permission, puis ses parentes) décide ; entre rôles, le rôle de plus forte
 * priorité l'emporte, et à priorité égale un refus l'emporte. Sans aucune configuration de rôles, les
 * permissions ne sont pas contrôlées (toutes autorisées).
 * </p>
 */
public class ExtPoints {

  /** Niveau d'une valeur jamais fixée (inférieur à tout niveau d'autorité). */
  public static final int LEVEL_AUTHORITY_NONE = Integer.MIN_VALUE;

  /** Profondeur maximale de la chaîne des super-rôles (protège des cycles). */
  protected static final int MAX_SUPERROLE_DEPTH = 32;

  /** true pour les points d'extension racines (univers, atelier autonome), false pour une couche. */
  protected final boolean fRoot;

  /**
   * Values are keyed by code, and each one keeps the level that set it.
   */
  protected Map<String, Pref> fPrefs = new HashMap<String, Pref>();

  protected Map<String, EPList> fLists = new HashMap<String, EPList>();

  protected Map<String, Role> fRoles = new HashMap<String, Role>();

  public ExtPoints(boolean pRoot) {
    fRoot = pRoot;
  }

  public boolean isRoot() {
    return fRoot;
  }

  //
  // Préférences et listes
  //

  /**
   * @return true si la préférence a été fixée (niveau supérieur à celui déjà fixé).
   */
  public synchronized boolean setPref(String pCd, int pLevelAuthority, Object pValue, boolean pOverwriteParent) {
    Pref vPref = fPrefs.get(pCd);
    // An equal level is refused, so the first value set at a given level is kept. pOverwriteParent
    // is only read by SubExtPoints.
    if (vPref != null && vPref.fLevel >= pLevelAuthority) return false;
    fPrefs.put(pCd, new Pref(pValue, pLevelAuthority));
    return true;
  }

  public synchronized Object getPref(String pCd, Object pDefaultValue) {
    Pref vPref = fPrefs.get(pCd);
    // A preference stored as null returns null, not the default.
    return vPref != null ? vPref.fValue : pDefaultValue;
  }

  /**
   * @return true si l'entrée a été ajoutée ou remplacée (niveau supérieur à celui déjà fixé).
   */
  public synchronized boolean addToList(String pCdList, String pCdEntry, int pLevelAuthority, Object pValueEntry, float pSortKey, boolean pOverwriteParent) {
    EPList vList = fLists.get(pCdList);
    // The list is created on the first add, and that first add always succeeds.
    if (vList == null) {
      vList = new EPList();
      fLists.put(pCdList, vList);
    }
    EntryList vEntry = vList.get(pCdEntry);
    if (vEntry != null && vEntry.fLevel >= pLevelAuthority) return false;
    // put also clears the list's merged-view cache.
    vList.put(pCdEntry, new EntryList(pValueEntry, pLevelAuthority, pSortKey));
    return true;
  }

  /**
   * @return les valeurs de la liste triées par clé de tri (liste vide si la liste n'existe pas).
   */
  public synchronized List<Object> getList(String pCdList) {
    EPList vList = getListEntries(pCdList);
    // When the list is missing, the result is an immutable empty list.
    return vList != null ? vList.getSortedValues() : Collections.emptyList();
  }

  /**
   * @return la valeur d'une entrée de liste, ou null.
   */
  public synchronized Object getEntryList(String pCdList, String pCdEntry) {
    // Goes through getListEntries so that a layer sees the merged view.
    EPList vList = getListEntries(pCdList);
    EntryList vEntry = vList != null ? vList.get(pCdEntry) : null;
    return vEntry != null ? vEntry.fValue : null;
  }

  protected synchronized int getPrefLevel(String pCd) {
    Pref vPref = fPrefs.get(pCd);
    // LEVEL_AUTHORITY_NONE lets any real level win against a value never set.
    return vPref != null ? vPref.fLevel : LEVEL_AUTHORITY_NONE;
  }

  protected synchronized int getEntryListLevel(String pCdList, String pCdEntry) {
    EPList vList = fLists.get(pCdList);
    EntryList vEntry = vList != null ? vList.get(pCdEntry) : null;
    return vEntry != null ? vEntry.fLevel : LEVEL_AUTHORITY_NONE;
  }

  /**
   * Appelé avec le verrou de cet objet.
   */
  protected EPList getListEntries(String pCdList) {
    return fLists.get(pCdList);
  }

  //
  // Rôles
  //

  /**
   * Applique la configuration d'un rôle : chaque valeur (priorité, super-rôle, règle de permission)
   * n'est fixée que si son niveau actuel est strictement inférieur à pLevelAuthority. Les listes sont
   * appliquées dans l'ordre refus, autorisations, effacements.
   */
  public synchronized void addRolePermList(RoleConfig pRoleConfig, int pLevelAuthority, boolean pOverwriteParent) {
    // A config without a name is ignored.
    if (pRoleConfig.fName == null) return;
    Role vRole = fRoles.get(pRoleConfig.fName);
    // The role exists from here on, even if every value below is refused.
    if (vRole == null) {
      vRole = new Role(pRoleConfig.fName);
      fRoles.put(pRoleConfig.fName, vRole);
    }
    // Strictly higher only: an equal level keeps the value already stored.
    if (pRoleConfig.fPriority != null && vRole.fPriorityLevel < pLevelAuthority) {
      vRole.fPriorityLevel = pLevelAuthority;
      vRole.fPriority = pRoleConfig.fPriority;
    }
    if (pRoleConfig.fSuperRole != null && vRole.fSuperRoleLevel < pLevelAuthority) {
      vRole.fSuperRoleLevel = pLevelAuthority;
      vRole.fSuperRole = pRoleConfig.fSuperRole;
    }
    // At equal levels the first list wins: a permission both denied and allowed at one level stays
    // denied.
    if (pRoleConfig.fDeny != null) for (String vPermName : pRoleConfig.fDeny) xSetPerm(vRole, vPermName, EAccess.denied, pLevelAuthority);
    if (pRoleConfig.fAllow != null) for (String vPermName : pRoleConfig.fAllow) xSetPerm(vRole, vPermName, EAccess.allowed, pLevelAuthority);
    if (pRoleConfig.fErase != null) for (String vPermName : pRoleConfig.fErase) xSetPerm(vRole, vPermName, EAccess.unknown, pLevelAuthority);
  }

  /**
   * Caller holds this object's lock.
   */
  protected void xSetPerm(Role pRole, String pPermName, EAccess pAccess, int pLevelAuthority) {
    PermEntry vPermEntry = pRole.fPerms.get(pPermName);
    if (vPermEntry == null) {
      pRole.fPerms.put(pPermName, new PermEntry(pAccess, pLevelAuthority));
    } else if (vPermEntry.fLevel < pLevelAuthority) {
      vPermEntry.fLevel = pLevelAuthority;
      vPermEntry.fValue = pAccess;
    }
  }

  protected synchronized boolean hasRoles() {
    return !fRoles.isEmpty();
  }

  protected synchronized int getRolePriority(String pRoleName) {
    Role vRole = fRoles.get(pRoleName);
    // An unknown role has priority 0.
    return vRole != null ? vRole.fPriority : 0;
  }

  protected synchronized int getRolePriorityLevel(String pRoleName) {
    Role vRole = fRoles.get(pRoleName);
    return vRole != null ? vRole.fPriorityLevel : LEVEL_AUTHORITY_NONE;
  }

  protected synchronized String getRoleSuperRole(String pRoleName) {
    Role vRole = fRoles.get(pRoleName);
    return vRole != null ? vRole.fSuperRole : null;
  }

  protected synchronized int getRoleSuperRoleLevel(String pRoleName) {
    Role vRole = fRoles.get(pRoleName);
    return vRole != null ? vRole.fSuperRoleLevel : LEVEL_AUTHORITY_NONE;
  }

  /**
   * @return l'accès du rôle à la permission (de ce nom), ou null si le rôle n'en a pas de règle.
   */
  protected synchronized EAccess getRolePermAccess(String pRoleName, String pPermName) {
    Role vRole = fRoles.get(pRoleName);
    PermEntry vPermEntry = vRole != null ? vRole.fPerms.get(pPermName) : null;
    return vPermEntry != null ? vPermEntry.fValue : null;
  }

  protected synchronized int getRolePermLevel(String pRoleName, String pPermName) {
    Role vRole = fRoles.get(pRoleName);
    PermEntry vPermEntry = vRole != null ? vRole.fPerms.get(pPermName) : null;
    return vPermEntry != null ? vPermEntry.fLevel : LEVEL_AUTHORITY_NONE;
  }

  //
  // Permissions
  //

  /**
   * @return TRUE / FALSE selon les règles des rôles, ou null si aucune règle ne s'applique.
   */
  public Boolean hasPermission(IPermission pPerm, RolesSet pRoles) {
    // With no role configured, every permission is allowed; a layer also checks its parent.
    if (!hasRoles()) return Boolean.TRUE;
    EAccess vResult = null;
    // The vResult == null test makes the first rule found always win until a better one appears.
    int vResultPriority = Integer.MIN_VALUE;
    // Each lookup below takes the lock on its own; this method holds no lock itself.
    if (pRoles != null) {
      for (String vRoleName : pRoles) {
        EAccess vAccess = xGetRoleAccess(vRoleName, pPerm);
        if (vAccess == null) continue;
        int vPriority = getRolePriority(vRoleName);
        // Roles A at priority 5 allowing and B at 5 denying give denied; adding C at 7 allowing
        // gives allowed, in any order.
        if (vResult == null || vPriority > vResultPriority || (vPriority == vResultPriority && vAccess == EAccess.denied)) {
          vResult = vAccess;
          vResultPriority = vPriority;
        }
      }
    }
    // null means no role had a rule; checkPermission treats that as a refusal.
    return vResult == null ? null : Boolean.valueOf(vResult == EAccess.allowed);
  }

  /**
   * Comme hasPermission(IPermission, RolesSet), après contrôle des droits système de la permission
   * parmi les droits autorisés sur l'objet (pAllowedRights).
   */
  public Boolean hasPermission(IPermission pPerm, RolesSet pRoles, int pAllowedRights) {
    int vSystemRights = pPerm.getSystemRights();
    // Every system right must be allowed: required 0b0110 with allowed 0b0100 gives FALSE without
    // reading any role.
    if (vSystemRights != 0 && (pAllowedRights & vSystemRights) != vSystemRights) return Boolean.FALSE;
    return hasPermission(pPerm, pRoles);
  }

  /**
   * @throws ScSecurityError si la permission n'est pas explicitement autorisée.
   */
  public void checkPermission(IPermission pPerm, RolesSet pRoles) throws ScSecurityError {
    // A FALSE result and a null result both throw.
    if (!Boolean.TRUE.equals(hasPermission(pPerm, pRoles))) throw new ScSecurityError(pPerm);
  }

  /**
   * @throws ScSecurityError si la permission n'est pas explicitement autorisée.
   */
  public void checkPermission(IPermission pPerm, RolesSet pRoles, int pAllowedRights) throws ScSecurityError {
    if (!Boolean.TRUE.equals(hasPermission(pPerm, pRoles, pAllowedRights))) throw new ScSecurityError(pPerm);
  }

  /**
   * Règle d'un rôle (ou, à défaut, de ses super-rôles) sur la permission la plus spécifique.
   */
  protected EAccess xGetRoleAccess(String pRoleName, IPermission pPerm) {
    String vRole = pRoleName;
    // Stops after 32 roles, so a cycle of super-roles ends with null.
    for (int vDepth = 0; vRole != null && vDepth < MAX_SUPERROLE_DEPTH; vDepth++) {
      // The whole permission chain is tried before moving to the super-role, so a role's rule on a
      // parent permission beats its super-role's rule on the exact permission.
      for (IPermission vPerm = pPerm; vPerm != null; vPerm = vPerm.getParent()) {
        EAccess vAccess = getRolePermAccess(vRole, vPerm.getName());
        // unknown is skipped, and the lookup carries on up the chain.
        if (vAccess != null && vAccess != EAccess.unknown) return vAccess;
      }
      vRole = getRoleSuperRole(vRole);
    }
    return null;
  }
}
