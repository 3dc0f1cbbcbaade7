package eu.velvevo.commons.security;

import eu.velvevo.commons.user.IUser;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Ensemble de rôles (noms).
 *
 */
public class RolesSet extends HashSet<String> {
  /** Le set jamais modifiable */  
  public final static RolesSet EMPTY_ROLESSET = new RolesSet() {
    // Only add and remove are blocked. addAll fails too, since it goes through add.
    @Override
    public boolean add(String pRole) {
      throw new UnsupportedOperationException();
    }
    @Override
    public boolean remove(Object pObj) {
      throw new UnsupportedOperationException();
    }
  };
  
  public static final char GROUP_SEPARATOR = ':';
  
  /**
   * A null user, or one not adaptable to IUserRoles, gets a fresh set holding only "~default".
   */
  public static RolesSet initUserRoles(IUser pUser) {
    if(pUser != null) {
      IUserRoles vUserRoles = pUser.getAdapted(IUserRoles.class);

      if(vUserRoles != null)
        return RolesSet.getRoles(vUserRoles);
    }  
    // Par défaut un utilisateur lambda a le rôle "~default"
    RolesSet vResult = new RolesSet();
    vResult.add("~default");
    return vResult;    
  }
  
  public static RolesSet getRoles(IUserRoles pUserRoles) {
    // No copy is made: the set from getInheritedRoles is changed by overrideRoles and then
    // returned.
    RolesSet vResult = pUserRoles.getInheritedRoles();
    pUserRoles.overrideRoles(vResult);
    return vResult;
  }

  public RolesSet() {
    super();
  }

  /**
   * HashSet's copy constructor adds through add, so the group rule applies and only one role per
   * group survives.
   */
  public RolesSet(Collection<String> pC) {
    super(pC);
  }

  /**
   * Ajoute un rôle à la liste de rôles.
   * <p>
   * Supprime le groupe antérieur si un rôle de ce groupe aavit déjà été introduit dans la liste.
   * 
   */
  @Override
  public boolean add(String pRole) {
    // A separator at index 0 forms no group. "g:admin" removes every "g:" role, itself included,
    // so re-adding a present role still returns true.
    int vGroupSep = pRole.indexOf(RolesSet.GROUP_SEPARATOR);
    if(vGroupSep > 0) { // Un role de groupe: (g:admin) on supprime les rôles du groupe de la liste
      String vGroup = pRole.substring(0, vGroupSep+1);
      Iterator<String> vIt = iterator();
      while(vIt.hasNext()) {
        String vRole = vIt.next();
        // Removal goes through the iterator to avoid a ConcurrentModificationException.
        if(vRole.startsWith(vGroup)) vIt.remove();
      }
    }
    return super.add(pRole);
  }
}
