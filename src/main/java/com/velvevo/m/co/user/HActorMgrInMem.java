/*
 * Keeps role-to-user associations in memory as two parallel lists. fRoles holds role names in
 * sorted order, and fRolesUsers holds, at the same index, a sorted list of user accounts for that
 * role. Every insertion goes through Collections.binarySearch and adds at the returned insertion
 * point, so both orders are kept and lookups can binary-search. Queries map a role to its index
 * and read the user list stored there. Multi-role queries hand the chosen per-role iterators to
 * CollectionUtil.newUnionSortedIterator.
 */
package com.velvevo.m.co.user;

import com.velvevo.util.collections.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Implémentation d'un acteurMgr en créant les association rôles - acteurs en mémoire. 
 */
public class HActorMgrInMem implements IHActorMgr {

  /**
   * Liste des rôles
   */
  ArrayList fRoles = new  ArrayList();
  /**
   * Liste des associations rôle-acteurs: pour chaque rôle, la liste des acteurs.
   * Ces listes doivent être synchronisées sur la liste des rôles.
   */
  ArrayList fRolesUsers = new  ArrayList();
  
  /**
   * Returns the sorted role list itself, not a copy.
   */
  public List hGetRoles() {
    return fRoles;
  }
  
  /**
   * With 0, 1 or 2 roles the user lists are used directly, even when empty; only the general case
   * drops empty user lists before building the union.
   */
  public Iterator hGetUsers() {
    final int vNbRoles = fRoles.size();
    switch (vNbRoles) {
      case 0:
        return CollectionUtil.emptyIterator();
      case 1:
        return ((List) fRolesUsers.get(0)).iterator();
      case 2:
        return CollectionUtil.newUnionSortedIterator(((List) fRolesUsers.get(0)).iterator(), ((List) fRolesUsers.get(1)).iterator(),null);
      default:
        List vIterators = new ArrayList(fRoles.size());
        for (int i=0; i<fRoles.size(); i++) {
          List vListUser = (List)fRolesUsers.get(i);
          if (vListUser.size()>0) {
            vIterators.add(vListUser.iterator());
          }
        }
        return CollectionUtil.newUnionSortedIterator(vIterators,null);
    } 
  }
  
  public Iterator hGetUsersByRole(String pRole) {
    if (pRole == null) {
      return CollectionUtil.emptyIterator();
    }
    // This relies on fRoles being kept sorted; a negative result means the role is unknown.
    int vIdxRole = Collections.binarySearch(fRoles, pRole); 
    if (vIdxRole >= 0) {
      return ((List) fRolesUsers.get(vIdxRole)).iterator(); 
    } 
    return CollectionUtil.emptyIterator();
  }
  
  public Iterator hGetUsersByRoles(String[] pRoles) {
    if (pRoles == null) {
      return CollectionUtil.emptyIterator();
    }
    final int vNbRoles = pRoles.length;
    switch (vNbRoles) {
      case 0:
        return CollectionUtil.emptyIterator();
      case 1:
        return hGetUsersByRole(pRoles[0]);
      case 2:
        // Each of the two names is looked up separately. If only one is a known role, its user
        // list is returned alone; if neither is, an empty iterator is returned.
        final int vIdxRole1 = Collections.binarySearch(fRoles, pRoles[0]); 
        final int vIdxRole2 = Collections.binarySearch(fRoles, pRoles[1]);
        if (vIdxRole1 >= 0 && vIdxRole2 >= 0) {
          return CollectionUtil.newUnionSortedIterator(((List)fRolesUsers.get(vIdxRole1)).iterator(),((List)fRolesUsers.get(vIdxRole2)).iterator(),null);
        } else if (vIdxRole1 >= 0) {
          return ((List)fRolesUsers.get(vIdxRole1)).iterator();
        } else if (vIdxRole2 >= 0) {
          return ((List)fRolesUsers.get(vIdxRole2)).iterator();
        }
        return CollectionUtil.emptyIterator();
      default:
        // Indexes are resolved first, then unknown roles (negative index) and empty user lists are
        // skipped. For example, roles {a, x, b} with x unknown yield a union of two iterators.
        int[] vIdxRoles = new int[vNbRoles];
        for (int i=0; i<vNbRoles; i++) {
          vIdxRoles[i] = Collections.binarySearch(fRoles, pRoles[i]);
        }
        List vIterators = new ArrayList(vNbRoles);
        for (int i=0; i<vNbRoles; i++) {
          int vIdxRole = vIdxRoles[i];
          if (vIdxRole >= 0) {
            List vListUser = (List) fRolesUsers.get(vIdxRole); 
            if (vListUser.size() > 0) {
              vIterators.add(vListUser.iterator());
            }
          }
        }
        return CollectionUtil.newUnionSortedIterator(vIterators,null);
    }
  }
  
  public List hGetRolesByUser(String pAccountUser) {
    if (pAccountUser == null) {
      return Collections.EMPTY_LIST;
    }
    // Binary-searches each role's sorted user list, so the result follows the sorted role order.
    List vResult = new ArrayList(fRoles.size());
    for (int i=0; i<fRoles.size(); i++) {
      List vListUsers = (List)fRolesUsers.get(i);
      int vIdxUser = Collections.binarySearch(vListUsers, pAccountUser);
      if (vIdxUser >= 0) {
        vResult.add(fRoles.get(i));
      }
    }
    return vResult;
  }
  
  public boolean hIsUserRole(String pAccountUser, String pRole) {
    if (pRole == null || pAccountUser == null) {
      return false;
    }
    int vIdxRole = Collections.binarySearch(fRoles, pRole); 
    if (vIdxRole >= 0) {
      int vIdxUser = Collections.binarySearch((List)fRolesUsers.get(vIdxRole), pAccountUser); 
      if (vIdxUser >= 0) {
        return true;
      }
    }
    return false;
  }
  
  public boolean wAddActor(String pAccountUser, String pRole) {
    if (pRole == null || pAccountUser == null) {
      return false;
    }
    List vListUsers = xGetOrCreateRole(pRole);
    // Example: with users [ann, joe] and new account bob, binarySearch returns -2, so bob is
    // inserted at -(-2)-1 = 1, giving [ann, bob, joe]. A non-negative result means a duplicate,
    // and the method returns false.
    int vIdxUser = Collections.binarySearch(vListUsers, pAccountUser); 
    if (vIdxUser < 0) { 
      vListUsers.add(-vIdxUser-1, pAccountUser);
      return true;
    } else {
      return false;
    }
  }
  
  public boolean wAddRole(String pRole) {
    if (pRole == null) {
      return false;
    }
    int vIdxRole = Collections.binarySearch(fRoles, pRole); 
    if (vIdxRole < 0) { 
      fRoles.add(-vIdxRole-1, pRole);
      // The empty user list is inserted at the same index as the role so both lists stay aligned.
      fRolesUsers.add(-vIdxRole-1, new ArrayList());
      return true;
    }
    return false;
    
  }

  /**
   * Uses the same insertion as wAddRole, but returns the role's user list whether it was just
   * created or already present; wAddActor adds into it.
   */
  protected List xGetOrCreateRole(String pRole) {
    int vIdxRole = Collections.binarySearch(fRoles, pRole); 
    if (vIdxRole < 0) { 
      fRoles.add(-vIdxRole-1, pRole);
      List vRes = new ArrayList();
      fRolesUsers.add(-vIdxRole-1, vRes);
      return vRes;
    } else {
      return (List)fRolesUsers.get(vIdxRole);
    }
  }
  
  
}
