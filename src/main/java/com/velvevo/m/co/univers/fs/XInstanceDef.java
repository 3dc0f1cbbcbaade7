/*
 * Holds one instance definition (id, icon, title, prescription id, role codes and the actor ids of
 * each role) and lazily loads the matching IWInstFormation through WInstFormation, caching it in a
 * transient field. Each public setter except wSetId stores the value, reports a change code to the
 * owning XInstancesMgr so it can re-index and save, then loads the instance if needed and calls
 * wDefinitionUpdated on it. xSetValues fills every field once, before an id or an instance exists.
 */
package com.velvevo.m.co.univers.fs;

import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.univers.IWInstanceDef;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.Serializable;

public class XInstanceDef implements IWInstanceDef, Serializable {

  /**
   * Shared empty results returned instead of null; sVide2 holds one empty row, so a definition
   * without actors reports an array of length 1, not 0.
   */
  private static String[] sVide = new String[0];
  private static String[][] sVide2 = new String[][] { sVide };

  protected String fId = null;
  protected String fIcone = null;
  protected String fIntitule = null;
  protected String fPrescriptionId = null;
  protected String[] fRolesCodes = null;
  /**
   * Row i holds the actor ids of role fRolesCodes[i]; lookups pair the two arrays by index.
   */
  protected String[][] fActeursId = null;
  protected XInstancesMgr fInstancesMgr = null;
  /**
   * Not serialized, so after reloading the manager's file it is null and the next wGetInstance
   * loads it again.
   */
  protected transient IWInstFormation fInst = null;

  private static final long serialVersionUID = 8467661411788102226L;

  public XInstanceDef(XInstancesMgr pInstancesMgr) {
    fInstancesMgr = pInstancesMgr;
    fId = null;
  }

  public XInstanceDef(XInstancesMgr pInstancesMgr, String pId) {
    fInstancesMgr = pInstancesMgr;
    fId = pId;
  }

  @Override
  public String[][] hGetActeursId() {
    return fActeursId == null ? sVide2 : fActeursId;
  }

  @Override
  public String[] hGetActeursIdByRole(String pRole) {
    String[] vActeurs;
    int vCol = -1;
    if (fActeursId != null) {
      for (int i = 0; i < fRolesCodes.length; i++) {
        if (fRolesCodes[i].equals(pRole)) {
          vCol = i;
          break;
        }
      }
      if (vCol >= 0) {
        if (vCol < fActeursId.length) {
          vActeurs = fActeursId[vCol];
          return vActeurs == null ? sVide : vActeurs;
        }
        return sVide;
      }
    }
    return null;
  }

  @Override
  public String hGetIcone() {
    return fIcone;
  }

  @Override
  public String hGetID() throws Exception {
    return fId;
  }

  @Override
  public String hGetIntitule() {
    return fIntitule;
  }

  @Override
  public String hGetPrescriptionId() {
    return fPrescriptionId;
  }

  @Override
  public String[] hGetRolesCodes() {
    return fRolesCodes == null ? sVide : fRolesCodes;
  }

  @Override
  public boolean hIsUserRole(String pRole, String pAccount) {
    if (pAccount != null) {
      String[] vActeurs = hGetActeursIdByRole(pRole);
      if (vActeurs != null) {
        for (int i = 0; i < vActeurs.length; i++) {
          if (pAccount.equals(vActeurs[i])) {
            return true;
          }
        }
      }
    }
    return false;
  }

  @Override
  public synchronized void wDeleteInstance() throws Exception {
    WInstFormation.wDeleteInstance(this, fInstancesMgr.fUnivers);
    fInst = null;
  }

  @Override
  public IWInstFormation wGetInstance() throws Exception {
    if (fInst == null) {
      wLoadInstance();
    }
    return fInst;
  }
  
  @Override
  public synchronized IWInstFormation wLoadInstance() throws Exception {
    if (fInst == null) {
      fInst = WInstFormation.wGetInstance(this, fInstancesMgr.fUnivers);
    }
    return fInst;
  }

  @Override
  public void wPurgeInstance() {
    fInst = null;
  }

  @Override
  public void wSetActeursId(String[][] pActeursId) throws Exception {
    fActeursId = pActeursId;
    // Change code 1 makes the manager rebuild this definition's actor index entries before saving.
    fInstancesMgr.wInstanceDefUpdated(this, 1);
    this.wGetInstance().wDefinitionUpdated(this);
  }

  @Override
  public void wSetIcone(String pIcone) throws Exception {
    fIcone = pIcone;
    fInstancesMgr.wInstanceDefUpdated(this, 4);
    this.wGetInstance().wDefinitionUpdated(this);
  }

  @Override
  public void wSetId(String pId) throws Exception {
    // The id can be set only while missing; later calls fail, since ids key the manager's map.
    if (fId == null) {
      fId = pId;
    } else {
      throw HLogMgr.hNewException("L'instance de génération d'id " + fId + " a déjà été créée. Il est impossible de modifier son ID.");
    }
  }

  @Override
  public void wSetIntitule(String pIntitule) throws Exception {
    fIntitule = pIntitule;
    fInstancesMgr.wInstanceDefUpdated(this, 3);
    this.wGetInstance().wDefinitionUpdated(this);
  }

  @Override
  public void wSetPrescriptionId(String pPrescriptionId) throws Exception {
    fPrescriptionId = pPrescriptionId;
    fInstancesMgr.wInstanceDefUpdated(this, 2);
    this.wGetInstance().wDefinitionUpdated(this);
  }

  @Override
  public void wSetRolesCodes(String[] pRolesCodes) throws Exception {
    fRolesCodes = pRolesCodes;
    fInstancesMgr.wInstanceDefUpdated(this, 1);
    this.wGetInstance().wDefinitionUpdated(this);
  }

  /**
   * Package-private and accepted only while neither an id nor a loaded instance exists, which is
   * the state right after construction with XInstancesMgr(this).
   */
  void xSetValues(String pId, String pPrecrId, String[] pRoles, String[][] pActeursId, String pIntitule, String pIcone) throws Exception {
    if (fId == null && fInst == null) {
      fId = pId;
      fPrescriptionId = pPrecrId;
      fRolesCodes = pRoles;
      fActeursId = pActeursId;
      fIntitule = pIntitule;
      fIcone = pIcone;
    } else {
      throw HLogMgr.hNewException("Cette méthode ne peut etre appelee qu'au cours de la création d'une nouvelle instanceDef.");
    }
  }

}
