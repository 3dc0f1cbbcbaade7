/*
 * Keeps a registry of permissions keyed by bare name, where lookups that miss fall back through a
 * chain of parent registries. getOrCreate returns a permission found in this registry or any
 * ancestor, and otherwise creates one stored only in this registry. Each permission also links to
 * a parent permission, and these links give its slash-separated full name.
 */
package eu.velvevo.commons.security;

import java.util.HashMap;
import java.util.Map;

/**
 * scenari registre des droits
 * 
 *
 */
public class PermissionMgr {

  /**
   * Root registry with no parent, which ends every getIfExist chain that reaches it.
   */
  static public final PermissionMgr GLOBAL = new PermissionMgr();

  protected final PermissionMgr     fParentMgr;

  protected final Map<String, IPermission> fPerms      = new HashMap<String, IPermission>();

  protected class Permission implements IPermission {

    protected String  fName;

    protected int     fSystemRights;

    protected IPermission fParentPerm;

    protected Permission(String pName, IPermission pParentPerm, int pSystemRights) {
      fName = pName;
      fParentPerm = pParentPerm;
      fSystemRights = pSystemRights;
    }

    @Override
    public String getName() {
      return fName;
    }

    @Override
    public int getSystemRights() {
      return fSystemRights;
    }

    @Override
    public IPermission getParent() {
      return fParentPerm;
    }

    @Override
    public String toString() {
      return buildFullName(new StringBuilder()).toString();
    }

    /**
     * Recurses up to the root first so names come out root to leaf: "create" under "write" under
     * "do" gives "do/write/create". A parent must be this inner Permission type, because the cast
     * requires it.
     */
    protected StringBuilder buildFullName(StringBuilder pSb) {
      if (fParentPerm != null) {
        ((Permission) fParentPerm).buildFullName(pSb);
        pSb.append("/");
      }
      pSb.append(fName);
      return pSb;
    }
  }

  /**
   * Only the root registry uses this constructor.
   */
  protected PermissionMgr() {
    fParentMgr = null;
  }

  public PermissionMgr(PermissionMgr pParent) {
    fParentMgr = pParent;
  }

  /**
   * If the name already exists here or in an ancestor, that entry is returned unchanged and
   * pParent is not applied to it. A new entry gets system rights 0.
   */
  public synchronized IPermission getOrCreate(String pPermName, IPermission pParent) {
    IPermission vPerm = getIfExist(pPermName);
    if (vPerm != null) {
      return vPerm;
    }
    return createPerm(pPermName, pParent, 0);
  }

  public synchronized IPermission getOrCreate(String pPermName, IPermission pParent, int pSystemRight) {
    IPermission vPerm = getIfExist(pPermName);
    if (vPerm != null) {
      return vPerm;
    }
    return createPerm(pPermName, pParent, pSystemRight);
  }

  public synchronized IPermission getIfExist(String pPermName) {
    IPermission vPerm = fPerms.get(pPermName);
    if (vPerm != null) {
      return vPerm;
    }
    // A local entry hides a parent registry's entry of the same name.
    return fParentMgr != null ? fParentMgr.getIfExist(pPermName) : null;
  }

  protected IPermission createPerm(String pPermName, IPermission pParent, int pSystemRight) {
    // Callers must hold this registry's lock, as both getOrCreate methods do, because the check
    // and the put must happen as one step.
    assert Thread.holdsLock(this);
    IPermission vPerm = new Permission(pPermName, pParent, pSystemRight);
    fPerms.put(pPermName, vPerm);
    return vPerm;
  }

}
