/*
 * Manages users stored under the 'Acteur' space, caching each loaded user in fUsers keyed by
 * account. Single lookups load lazily through xLoadUser, which picks the guest implementation for
 * the guest account and otherwise parses the stored definition. Listing loads every entry under
 * 'ac' once, then marks fAllUsersLoaded. Updates either rewrite an existing file-backed user or
 * create one and cache it. Most public methods are synchronized on the manager, so they share the
 * cache under one lock.
 */
package com.velvevo.m.co.user.fs;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.m.co.user.IWUserMgr;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class HUserMgrFs implements IWUserMgr {
  public static final String ESPACE_USER = "Acteur";
  /**
   * Univers associé.
   */
  protected IWUnivers                      fUnivers  = null;

  /**
   * Dictionnaire des acteurs (acteurs connus)(<br>
   * key=code de l'acteur, value=Objet acteur.
   */
  protected HashMap                      fUsers    = new HashMap();
  /**
   * Set once xLoadUsers has scanned every entry; later listings read only the cache.
   */
  protected boolean fAllUsersLoaded = false;
  
  /**
   * Constructeur.
   */
  public HUserMgrFs(IWUnivers pUnivers) {
    fUnivers = pUnivers;
  }

  /**
   * Suppression d'un acteur.
   * @param pCodeActeur - Acteur à supprimer.
   * @return le compte supprimé ou null.
   * @throws Exception Si pb au niveau de la suppression.
   */
  public synchronized String hDeleteUser(String pCodeActeur) throws Exception {
    // Goes through hGetUser, so a user not yet cached is loaded from storage before being deleted;
    // an unknown account returns null.
    WUserFs vActeur = (WUserFs)hGetUser(pCodeActeur);
    if (vActeur != null) {
      WUserFs.wDelete(fUnivers, pCodeActeur);
      fUsers.remove(pCodeActeur);
      return pCodeActeur;
    }
    return null;
  }

  /**
   * Récupération d'un objet acteur à partir de son code.
   * @param pCodeActeur le code de l'acteur recherché.
   * @return l'acteur concerné ou null si aucun.
   * @throws Exception
   */
  public synchronized IWUser hGetUser(String pCodeActeur) throws Exception {
    IWUser vResult = (IWUser) fUsers.get(pCodeActeur);
    if (vResult == null) {
      vResult = xLoadUser(pCodeActeur);
    }

    return vResult;
  }

  
  public synchronized List hGetListUsers() throws Exception {
    return hGetListUsers(null);
  }

  public synchronized List hGetListUsers(String pRole) throws Exception {
    // Initialisation des variables.
    List vTmpFils = null;

    // On any failure the exception goes to HLogMgr.hRemoveException and the method returns what it
    // has so far: null if the failure happened before the list was created.
    try {
      // Si tous les acteurs ne sont pas connus on les charge.
      if (!fAllUsersLoaded) xLoadUsers();
      
      // Initialisation des enfants resultants.
      Iterator vCollection = fUsers.values().iterator();
      vTmpFils = new ArrayList();
      while (vCollection.hasNext()) {
        if (pRole == null) {
          vTmpFils.add(vCollection.next());
        } else { 
          IWUser vActeur = (IWUser) vCollection.next();
          // hHasRight returns 1 or 0 for WUserFs; any non-zero value counts as having the role.
          if (vActeur.hHasRight(pRole) != 0) {
            vTmpFils.add(vActeur);
          }
        }
      }
      // Sorting uses the users' compareTo, which for WUserFs compares accounts ignoring case.
      Collections.sort(vTmpFils);
    } catch (Exception e) {
      HLogMgr.hRemoveException(e);
    }

    return vTmpFils;
  }

  protected void xLoadUsers() throws Exception {
    List vFils = SrcFeaturePaths.findContentByPath(fUnivers.hGetEspace(HUserMgrFs.ESPACE_USER), "ac", false).listChildrenNames(null, 2);
    for (int i=0; i<vFils.size(); i++) {
      String vID = null;
      try {
        vID = (String) vFils.get(i);
        // Empty names and names starting with '.' are skipped. A user that fails to load is logged
        // and the scan goes on, and the flag is still set afterwards.
        if (vID.length() > 0 && vID.charAt(0) != '.') xLoadUser(vID);
      } catch (Exception e) {
        HLogMgr.hPublishException(e, "Erreur pour charger le userFS '" + vID + "'.");
      } 
    }
    fAllUsersLoaded = true;
  }

  public boolean hIsUserUpdatable(IWUser pUser) throws Exception {
    return true;
  }

  public synchronized boolean hUpdateUser(String pCodeUser, String pPassword, String pLastName, String pFirstName, String pEmail, List pRoles, List pAttributesKeys, List pAttributesValues) throws Exception {
    boolean vIsUpdated = true;
    try {
      IWUser vUser = hGetUser(pCodeUser);
      // A cached user that is not a WUserFs is not updated in place: a new file-backed user is
      // created for the account and replaces the cache entry.
      if (vUser != null && vUser instanceof WUserFs) {
        ((WUserFs)vUser).hSet(pCodeUser, pPassword, pLastName, pFirstName, pEmail, pRoles, pAttributesKeys, pAttributesValues);
        vIsUpdated = true;
      } else {
        // wCreate already saves a definition holding only the account; hSet then fills the fields
        // and saves again.
        vUser = xCreateUser(pCodeUser);
        if (vUser != null) {
          ((WUserFs)vUser).hSet(pCodeUser, pPassword, pLastName, pFirstName, pEmail, pRoles, pAttributesKeys, pAttributesValues);
          fUsers.put(pCodeUser, vUser);
        }
        // false reports a creation, true an update of an existing user.
        vIsUpdated = false;  
      }
    } catch (Exception e) {
      throw (Exception)HLogMgr.hAddMessage(e, "Erreur lors de l'update de l'acteur");
    }
    return vIsUpdated;
  }

  protected IWUser xCreateUser(String pCodeActeur) throws Exception {
    return WUserFs.wCreate(fUnivers, pCodeActeur);
  }

  protected IWUser xLoadUser(String pCompte) throws Exception {
    IWUser vResult = null;
      if (IWUser.COMPTE_INVITE.equals(pCompte)) {
        vResult = WUserInvite.wLoad(fUnivers);
      } else {
      	vResult = WUserFs.wLoad(fUnivers, pCompte);
      }
    // Only non-null results are cached, and the missing-user trace is published only while the
    // cache is empty.
    if (vResult != null) {
      fUsers.put(pCompte, vResult);
    } else if (fUsers.size() == 0) {
      HLogMgr.hPublishTrace("Aucun acteur de code '" + pCompte + "' dans l'espace acteur : " + fUnivers.hGetEspace(HUserMgrFs.ESPACE_USER)); //$NON-NLS-1$ //$NON-NLS-2$
    }

    return vResult;
  }

}
