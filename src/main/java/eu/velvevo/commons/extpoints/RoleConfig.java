/*
 * Holds one role's settings: its name, an optional priority and super role, and the permission
 * names to deny, allow or erase.
 */
package eu.velvevo.commons.extpoints;

import java.util.ArrayList;
import java.util.List;

public class RoleConfig {
  public String fName;
  public Integer fPriority;
  public String fSuperRole;
  public List<String> fDeny;
  public List<String> fAllow;
  public List<String> fErase;

  public RoleConfig() {
  }

  public RoleConfig(String pName) {
    fName = pName;
  }

  /**
   * Each add method creates its list on first use and returns this, so calls can be chained.
   */
  public RoleConfig addDenyPerm(String pPerm) {
    if (fDeny == null) {
      fDeny = new ArrayList<>();
    }
    fDeny.add(pPerm);
    return this;
  }

  public RoleConfig addAllowPerm(String pPerm) {
    if (fAllow == null) {
      fAllow = new ArrayList<>();
    }
    fAllow.add(pPerm);
    return this;
  }

  public RoleConfig addErasePerm(String pPerm) {
    if (fErase == null) {
      fErase = new ArrayList<>();
    }
    fErase.add(pPerm);
    return this;
  }
}
