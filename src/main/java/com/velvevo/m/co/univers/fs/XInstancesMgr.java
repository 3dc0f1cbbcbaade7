/*
 * Keeps every instance definition of a universe in three in-memory maps (by id, by actor account
 * and by prescription id) and saves the whole manager by Java serialization to IndexUnivers.obj in
 * the universe space after each create, delete or update. wGetInstancesMgr rebuilds it from that
 * file or creates an empty one, then rebinds the transient universe. Creation builds an id from
 * the prescription id and a new random folder, fills the XInstanceDef once with xSetValues, then
 * registers it in all three maps before saving. Deletions undo the same index entries and ask the
 * definition to delete its instance. Definitions report their own edits through
 * wInstanceDefUpdated, which re-indexes by change code and saves.
 */
package com.velvevo.m.co.univers.fs;

import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWInstanceDef;
import com.velvevo.m.co.univers.IWInstancesMgr;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class XInstancesMgr implements IWInstancesMgr, Serializable {

  private static final String URI = "IndexUnivers.obj";

  /**
   * Not written to the file; wGetInstancesMgr must set it after reading, and every save and id
   * creation goes through it.
   */
  protected transient IWUnivers fUnivers = null;
  /**
   * Definition id to XInstanceDef.
   */
  protected HashMap fInstancesDefMap = new HashMap();
  /**
   * Account to the List of definitions naming that account under any role; a definition appears at
   * most once per list.
   */
  protected HashMap fInstancesDefByActeurMap = new HashMap();
  /**
   * Prescription id to an ArrayList of definitions; hPurgeInstanceByPrescr relies on the values
   * being Lists.
   */
  protected HashMap fInstancesDefByPrescrMap = new HashMap();

  private static final long serialVersionUID = 1136476388842709228L;

  /**
   * Private, so managers come only from wGetInstancesMgr.
   */
  private XInstancesMgr(IWUnivers pUnivers) throws Exception {
    fUnivers = pUnivers;
  }

  @Override
  public synchronized void hDeleteInstanceDef(IWInstanceDef pInstDef) throws Exception {
    // The index removals use the definition's current prescription and actors, so they run before
    // the instance is deleted and the index is saved.
    fInstancesDefMap.remove(pInstDef.hGetID());
    xRemoveInIndexPrescr(pInstDef);
    xRemoveInIndexActeurs(pInstDef);
    ((XInstanceDef) pInstDef).wDeleteInstance();
    xSaveIndex();
  }

  @Override
  public synchronized void hDeleteInstanceDefByPrescr(String pPrescrId) throws Exception {
    boolean vOk;
    Iterator vIt;
    XInstanceDef vInstDef;
    Collection vInstancesDef;
    // Recommence le parcours si l'index est modifié pendant la suppression
    do {
      vOk = true;
      try {
        // The list is fetched again on every pass; definitions already removed through the
        // iterator stay removed, so a retry only sees the rest.
        vInstancesDef = (Collection) fInstancesDefByPrescrMap.get(pPrescrId);
        if (vInstancesDef != null) {
          vIt = vInstancesDef.iterator();
          vInstDef = null;
          while (vIt.hasNext()) {
            vInstDef = (XInstanceDef) vIt.next();
            fInstancesDefMap.remove(vInstDef.hGetID());
            // Removing through the iterator keeps the loop itself from raising
            // ConcurrentModificationException; the emptied list stays in the map.
            vIt.remove();
            xRemoveInIndexActeurs (vInstDef);
            vInstDef.wDeleteInstance();
          }
        }
      } catch (ConcurrentModificationException e) {
        vOk = false;
      }
    } while (!vOk);
    xSaveIndex();
  }

  @Override
  public IWInstFormation hGetInstanceById(String pId) throws Exception {
    XInstanceDef vDef = (XInstanceDef) fInstancesDefMap.get(pId);
    if (vDef == null) {
      return null;
    }
    return vDef.wGetInstance();
  }

  @Override
  public Collection hGetInstancesDefByActeur(String pAccount) {
    Collection vColl = (Collection) fInstancesDefByActeurMap.get(pAccount);
    // Callers get the index's own list, not a copy.
    return vColl == null ? Collections.EMPTY_LIST : vColl;
  }

  @Override
  public IWInstanceDef hGetInstancesDefById(String pId) {
    return (IWInstanceDef) fInstancesDefMap.get(pId);
  }

  @Override
  public Collection hGetInstancesDefByPrescr(String pId) {
    Collection vColl = (Collection) fInstancesDefByPrescrMap.get(pId);
    return vColl == null ? Collections.EMPTY_LIST : vColl;
  }

  @Override
  public Collection hGetInstancesDefByValues(String pPrescrId, String[] pRolesCodes, String[][] pActeursId) {
    Collection vColl = (Collection) fInstancesDefByPrescrMap.get(pPrescrId);
    if (vColl != null) {
      Iterator vIt = vColl.iterator();
      // The iterator is taken from the index list before vColl is replaced by the result list, so
      // the index itself is not modified.
      vColl = new ArrayList();
      IWInstanceDef vInstDef = null;
      while (vIt.hasNext()) {
        vInstDef = (IWInstanceDef) vIt.next();
        if (pRolesCodes.length == vInstDef.hGetRolesCodes().length) {
          boolean vOk = true;
          String[] vActeursRole;
          for (int i = 0; i < pRolesCodes.length; i++) {
            vActeursRole = vInstDef.hGetActeursIdByRole(pRolesCodes[i]);
            if (vActeursRole == null || vActeursRole.length != pActeursId[i].length) {
              vOk = false;
              break;
            }
            for (int ii = 0; ii < pActeursId[i].length; ii++) {
              boolean vTrouve = false;
              for (int k = 0; k < vActeursRole.length; k++) {
                if (vActeursRole[k].equals(pActeursId[i][ii])) {
                  vTrouve = true;
                  break;
                }
              }
              if (!vTrouve) {
                vOk = false;
                break;
              }
            }
          }
          if (vOk) {
            vColl.add(vInstDef);
          }
        }
      }
    }
    // vColl is null here only when the prescription has no index entry.
    return vColl == null ? Collections.EMPTY_LIST : vColl;
  }

  @Override
  public IWInstanceDef hNewInstanceDef(IWInstanceDef pInstanceDef) throws Exception {
    XInstanceDef vInstDef = new XInstanceDef(this);
    // A random folder is created under in/<prescription>/ and its returned name is appended to the
    // prescription id with '/' turned into '.'. Example: prescription "a/b" and folder name "x1"
    // give "a.b.x1".
    String vId = fUnivers.hGetEspaceFormations().hNewRandomFolder("in/".concat(pInstanceDef.hGetPrescriptionId()).concat("/"));
    vId = pInstanceDef.hGetPrescriptionId().replace('/', '.').concat(".").concat(vId);
    String vIntitule = pInstanceDef.hGetIntitule();
    // Title fallback order: the given title, then the prescription's description title, then a
    // generated text naming the code and the new id.
    if (vIntitule == null) {
      IWPrescription vPresc = this.fUnivers.hGetContenuMgr().hGetPrescription(pInstanceDef.hGetPrescriptionId());
      if (vPresc == null) {
        vIntitule = "Instance de la prescription de code '" + pInstanceDef.hGetPrescriptionId() + "' (id='" + vId + "').";
      } else {
        vIntitule = vPresc.hGetDescriptionIntitule();
      }
    }
    vInstDef.xSetValues(vId, pInstanceDef.hGetPrescriptionId(), pInstanceDef.hGetRolesCodes(), pInstanceDef.hGetActeursId(), vIntitule, pInstanceDef.hGetIcone());
    // The id map is filled before the secondary indexes and the save, so lookups by id work as
    // soon as indexing starts. Only the index update takes the lock: the prescription lookup
    // above takes the content manager's lock, which is held while it deletes instances.
    synchronized (this) {
      fInstancesDefMap.put(vInstDef.hGetID(), vInstDef);
      xInsertInIndexActeurs(vInstDef);
      xInsertInIndexPrescr(vInstDef);
      xSaveIndex();
    }
    return vInstDef;
  }

  @Override
  public synchronized IWInstanceDef hNewInstanceDef(String pPrescrId, String[] pRoleCodes, String[][] pActeursId) throws Exception {
    XInstanceDef vInstDef = new XInstanceDef(this);
    String vId = fUnivers.hGetEspaceFormations().hNewRandomFolder("in/".concat(pPrescrId).concat("/"));
    vId = pPrescrId.replace('/', '.').concat(".").concat(vId);
    vInstDef.xSetValues(vId, pPrescrId, pRoleCodes, pActeursId, "Instance d'id " + pPrescrId, null);
    fInstancesDefMap.put(vInstDef.hGetID(), vInstDef);
    xInsertInIndexActeurs(vInstDef);
    xInsertInIndexPrescr(vInstDef);
    xSaveIndex();
    return vInstDef;
  }

  @Override
  public synchronized void hPurgeInstanceById(String pId) {
    XInstanceDef vInstDef = (XInstanceDef) fInstancesDefMap.get(pId);
    if (vInstDef != null) {
      vInstDef.wPurgeInstance();
    }
  }

  @Override
  public synchronized void hPurgeInstanceByPrescr(String pPrescrId) {
    Iterator vIt;
    XInstanceDef vInstDef;
    List vList = (List) fInstancesDefByPrescrMap.get(pPrescrId);
    vInstDef = null;
    if (vList != null) {
      vIt = vList.iterator();
      while (vIt.hasNext()) {
        vInstDef = (XInstanceDef) vIt.next();
        vInstDef.wPurgeInstance();
      }
    }
  }

  @Override
  public synchronized IWInstanceDef hResetInstanceById(String pId) throws Exception {
    XInstanceDef vInstDef = (XInstanceDef) fInstancesDefMap.get(pId);
    if (vInstDef != null) {
      vInstDef.wDeleteInstance();
    }
    return vInstDef;
  }

  /**
   * Créé le gestionnaire dans l'espace 'espaceUnivers' et l'initialise avec les valeurs sauvegardées dans l'espace s'il le fichier sauvegardé existe.
   */
  public static IWInstancesMgr wGetInstancesMgr(IWUnivers pUnivers) throws Exception {
    XInstancesMgr vResult = null;
    InputStream vInput = null;
    try {
      // A null stream means no saved index yet, so an empty manager is created instead.
      vInput = pUnivers.hGetEspaceUnivers().hFindElemByPath(URI).hGetInputStream();
      if (vInput != null) {
        try {
          vResult = (XInstancesMgr) new ObjectInputStream(vInput).readObject();
        } finally {
          vInput.close();
        }
        // Deserialization leaves the transient universe null, and saving needs it.
        vResult.fUnivers = pUnivers;
      } else {
        vResult = new XInstancesMgr(pUnivers);
      }
      return vResult;
    } catch (Exception e) {
      // The stream may already be closed by the inner finally; it is closed again before the error
      // is rethrown with the universe in its message.
      if (vInput != null) {
        vInput.close();
      }
      throw (Exception) HLogMgr.hAddMessage(e, "Echec au rechargement des index de l'univers : '" + pUnivers + "'.");
    }
  }

  @Override
  public synchronized void wInstanceDefUpdated(IWInstanceDef pInstanceDef, int pModif) throws Exception {
    // Code 0 rebuilds both indexes, 1 the actor index, 2 the prescription index; other codes, such
    // as 3 and 4 sent for title and icon, only save. Each index is emptied of the definition
    // before reinsertion, so entries are not duplicated.
    if (pModif == 1 || pModif == 0) {
      xRemoveInIndexActeurs(pInstanceDef);
      xInsertInIndexActeurs(pInstanceDef);
    }
    if (pModif == 2 || pModif == 0) {
      xRemoveInIndexPrescr(pInstanceDef);
      xInsertInIndexPrescr(pInstanceDef);
    }
    xSaveIndex();
  }

  @Override
  public void wInitBegin(IWUnivers pUnivers) throws Exception {
  }

  @Override
  public void wInitEnd(IWUnivers pUnivers) throws Exception {
  }

  @Override
  public synchronized void wRemoveUnivers() throws Exception {
    // Drops the maps and deletes the saved file; wUnloadUnivers below drops the maps but keeps the
    // file for a later wGetInstancesMgr.
    fInstancesDefMap = null;
    fInstancesDefByActeurMap = null;
    fInstancesDefByPrescrMap = null;
    fUnivers.hGetEspaceUnivers().hFindElemByPath(URI).hRemove();
  }

  @Override
  public synchronized void wUnloadUnivers() throws Exception {
    fInstancesDefMap = null;
    fInstancesDefByActeurMap = null;
    fInstancesDefByPrescrMap = null;
  }

  public void xInsertInIndexActeurs(IWInstanceDef pInstDef) {
    // Each actor of every role gets the definition in its list; contains compares by identity,
    // since XInstanceDef does not override equals, so an account in two roles lists it once.
    String vActeurs[][] = pInstDef.hGetActeursId();
    if (vActeurs != null) {
      for (int i = 0; i < vActeurs.length; i++) {
        for (int ii = 0; ii < vActeurs[i].length; ii++) {
          List vList = (List) fInstancesDefByActeurMap.get(vActeurs[i][ii]);
          if (vList == null) {
            vList = new ArrayList();
            vList.add(pInstDef);
            fInstancesDefByActeurMap.put(vActeurs[i][ii], vList);
          } else if (!vList.contains(pInstDef)) {
            vList.add(pInstDef);
          }
        }
      }
    }
  }

  public void xInsertInIndexPrescr(IWInstanceDef pInstDef) {
    List vList = (List) fInstancesDefByPrescrMap.get(pInstDef.hGetPrescriptionId());
    if (vList == null) {
      vList = new ArrayList();
      fInstancesDefByPrescrMap.put(pInstDef.hGetPrescriptionId(), vList);
    }
    if (!vList.contains(pInstDef)) {
      vList.add(pInstDef);
    }
  }

  public void xRemoveInIndexActeurs(IWInstanceDef pInstDef) {
    // Uses the definition's current actors, so it only clears the entries that were indexed under
    // those same actors.
    String vActeurs[][] = pInstDef.hGetActeursId();
    if (vActeurs != null) {
      for (int i = 0; i < vActeurs.length; i++) {
        for (int ii = 0; ii < vActeurs[i].length; ii++) {
          List vList = (List) fInstancesDefByActeurMap.get(vActeurs[i][ii]);
          if (vList != null) {
            vList.remove(pInstDef);
          }
        }
      }
    }
  }

  public void xRemoveInIndexPrescr(IWInstanceDef pInstDef) {
    // Empty lists are left in the map; lookups then return an empty list rather than EMPTY_LIST.
    List vList = (List) fInstancesDefByPrescrMap.get(pInstDef.hGetPrescriptionId());
    if (vList != null) {
      vList.remove(pInstDef);
    }
  }

  /**
   * Enregistre l'index dans l'espace de l'univers.
   */
  private final void xSaveIndex() throws Exception {
    // Overwrites the file with the whole manager: the three maps and every definition they reach,
    // without the transient universe and instances. Every caller shown holds the manager's lock
    // while saving.
    ObjectOutputStream vOutput = new ObjectOutputStream(fUnivers.hGetEspaceUnivers().hFindElemByPath(URI).hGetOutputStream());
    try {
      vOutput.writeObject(this);
    } finally {
      vOutput.close();
    }
  }

}
