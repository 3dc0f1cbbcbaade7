package eu.velvevo.commons.extpoints;

import java.util.HashMap;
import java.util.Map;

/**
 * Configuration d'un rôle : priorité, super-rôle (dont il hérite les règles) et règles sur les
 * permissions (par nom de permission), chacune avec le niveau d'autorité qui l'a fixée.
 */
public class Role {
  public String fName;
  /**
   * 0 is also what lookups return for a role with no priority.
   */
  public int fPriority = 0;
  /**
   * LEVEL_AUTHORITY_NONE means never set; a layer then asks its parent.
   */
  public int fPriorityLevel = ExtPoints.LEVEL_AUTHORITY_NONE;
  public String fSuperRole = null;
  public int fSuperRoleLevel = ExtPoints.LEVEL_AUTHORITY_NONE;
  public Map<String, PermEntry> fPerms = new HashMap<String, PermEntry>();

  public Role(String pName) {
    fName = pName;
  }
}
