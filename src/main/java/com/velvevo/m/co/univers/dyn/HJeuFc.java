package com.velvevo.m.co.univers.dyn;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.chrono.HChrono;
import com.velvevo.s.fw.chrono.HChronoMgr;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.mem.HMemoryMgr;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Set of behaviour sheets rooted at fUriJeuFc. It caches the component types compiled from its
 * "fc" folder and the component sets that share them.
 */
public class HJeuFc {

  /**
   * Trace de la compilation des composants-types.
   */
  public static HTrace sTrace = HTraceMgr.hRegister(HJeuFc.class.getName(), "Trace la compilation des composants-types.");

  /**
   * Chronométrage de compilation de jeux de fc.
   */
  public static HChrono sChrono = HChronoMgr.hRegister(HJeuFc.class);

  /**
   * Pool de SAXParser.
   */
  protected static ArrayList sPoolSaxParsers = new ArrayList();

  /**
   * Le gestionnaire de contenu parent
   */
  protected WContenuMgrDyn fContenuMgr = null;

  // Les urls
  /**
   * L'url du jeu de feuille de comportement
   */
  protected String fUriJeuFc = null;

  /**
   * L'url des feuilles de comportement
   */
  protected String fUriFcs = null;

  /**
   * L'url des feuilles de rendu
   */
  protected String fUriReFo = null;

  /**
   * Les composants types.
   */
  protected List fCompTypes = null;

  // Les jeux de composants
  protected List fJeuxCo = new ArrayList();// Les jeux de co issus de ce jeu de feuilles.

  // Date de dernière utilisation
  protected long fLastUsed = 0;

  /**
   * Constructeur
   */
  public HJeuFc(WContenuMgrDyn pContenuMgr, String pUriJeuFc) throws Exception {
    fContenuMgr = pContenuMgr;
    fUriJeuFc = pUriJeuFc;
    fUriFcs = pUriJeuFc + "/fc";
    fUriReFo = pUriJeuFc + "/re_fo";
  }

  /**
   * Retourne le jeu de composants d'uri donnée, en le créant s'il n'existe pas encore.
   */
  public HJeuCo hGetJeuCo(String pUriCo) throws Exception {
    // Locks the list rather than this object, so lookups and purges do not wait for a compilation
    // in hGetComposantTypes. Exactly one HJeuCo is kept per URI.
    synchronized (fJeuxCo) {
      HJeuCo vJeuCo = null;
      for (int i = 0; i < fJeuxCo.size(); i++) {
        vJeuCo = (HJeuCo) fJeuxCo.get(i);
        if (vJeuCo.fUriCo.equals(pUriCo)) return vJeuCo;
      }
      vJeuCo = new HJeuCo(this, pUriCo);
      fJeuxCo.add(vJeuCo);
      return vJeuCo;
    }
  }

  /**
   * Retourne la liste des composants-types. Compile les sources si nécessaire.
   */
  public synchronized IHComposantType[] hGetComposantTypes(boolean pCheckUpadtes) throws Exception {
    fLastUsed = System.currentTimeMillis();
    // Rebuilds when asked to, or on the first call. Otherwise the cached list is returned as is.
    if (pCheckUpadtes || fCompTypes == null) { // Check des updates demandé ou liste pas encore construite
      if (sChrono != null) sChrono.hBegin();
      // Force le refresh de la source du jeu de fc
      IHSource vJeuFc = fContenuMgr.fUnivers.hGetEspaceSources().hFindSource(fUriJeuFc);
      // Refreshes the set source first, so the hIsUpdated() checks below read fresh state without
      // refreshing each sheet.
      vJeuFc.hRefresh();

      List vListSourcesFc = fContenuMgr.fUnivers.hGetEspaceSources().hFindElemByPath(fUriFcs).hGetNameChilds(1, null);
      List vNewFc = new ArrayList(vListSourcesFc.size());
      for (int i = 0; i < vListSourcesFc.size(); i++) {
        String vNameFc = (String) vListSourcesFc.get(i);
        // Length of fUriFcs + "/" + name. For example, "x/fc" (4) + "a.xml" (5) + 1 gives 10. An
        // equal length plus the name suffix identifies the same sheet without building the string.
        int vLengthUri = fUriFcs.length() + vNameFc.length() + 1;
        boolean vOk = false;
        if (fCompTypes != null) for (int j = 0; j < fCompTypes.size(); j++) {
          IHComposantType vOldCompType = (IHComposantType) fCompTypes.get(j);
          if (vOldCompType != null) {
            XInfoCompType vOldInfo = (XInfoCompType)vOldCompType.wGetContenuMgrInfo();
            String vUriOldFc = vOldInfo.fSourceFc.hGetUri();
            if (vLengthUri == vUriOldFc.length() && vUriOldFc.endsWith(vNameFc)) {
              // Any result other than -1 counts as changed. If the sheet is unchanged, the
              // resources it used are checked too.
              boolean vUpdated = vOldInfo.fSourceFc.hIsUpdated() != -1; // On a déjà fait un hRefresh() si besoin
              // Source de la fc inchangée : vérification des ressources utilisées
              if (!vUpdated) {
                if(vOldInfo.fSourceResUsed != null) for(int k=0; k < vOldInfo.fSourceResUsed.size(); k++) {
                  IHSource vRes = (IHSource)vOldInfo.fSourceResUsed.get(k);
                  vUpdated = vRes.hIsUpdated() != -1; // On a déjà fait un hRefresh() si besoin
                  if(vUpdated) break;
                } 
              }
                
              if (vUpdated) {
                IHComposantType vCompType = xLoadCompType(vOldInfo.fSourceFc);
                if (vCompType != null) vNewFc.add(vCompType);
                else HLogMgr.hPublishException("La feuille de comportement d'url '" + vUriOldFc + "' n'a pas été reconnue (aucun composant-type créé).");
              }
              else vNewFc.add(vOldCompType);
              vOk = true;
              // Clears the matched slot so it cannot match again. Old types whose sheet is no
              // longer listed are dropped when the list is replaced.
              fCompTypes.set(j, null);
            }
          }
        }
        if (!vOk) {
          String vUrlFc = fUriFcs + "/" + vNameFc;
          IHComposantType vCompType = xLoadCompType(fContenuMgr.fUnivers.hGetEspaceSources().hFindSource(vUrlFc));
          // A sheet that yields no component type is logged and skipped; it does not abort the
          // whole list.
          if (vCompType != null) vNewFc.add(vCompType);
          else HLogMgr.hPublishException("La feuille de comportement d'url '" + vUrlFc + "' n'a pas été reconnue (aucun composant-type créé).");
        }
      }
      fCompTypes = vNewFc;
    }
    IHComposantType[] vRes = new IHComposantType[fCompTypes.size()];
    fCompTypes.toArray(vRes);
    if (sChrono != null) sChrono.hEnd();
    return vRes;
  }

  public long hEvalMemory() {
    long vResult = 0;
    // Rough estimate of 500000 bytes per component type, e.g. 4 types give 2000000.
    if (fCompTypes != null) vResult = fCompTypes.size() * 500000; // Hypothèse forte sur la taille moyenne d'un IWComposantType
    return vResult;
  }

  public long hEvalMemoryAllJeuCo() {
    long vResult = 0;
    synchronized (fJeuxCo) {
      for (int i = 0; i < fJeuxCo.size(); i++) {
        HJeuCo vJeuCo = (HJeuCo) fJeuxCo.get(i);
        vResult += vJeuCo.hEvalMemory();
      }
    }
    return vResult;
  }

  /**
   * Drops component sets last used before pLimit and returns their estimated memory. A set whose
   * fLastUsed is 0 has never been used and is kept.
   */
  public long hFreeJeuCoByLastUse(long pLimit) {
    long vResult = 0;
    synchronized (fJeuxCo) {
      for (int i = 0; i < fJeuxCo.size();) {
        HJeuCo vJeuCo = (HJeuCo) fJeuxCo.get(i);
        // Dernière utilisation exprimée antérieurement à la date limite et déjà utilisé ?
        if (vJeuCo.fLastUsed < pLimit && vJeuCo.fLastUsed != 0) {
          vResult += vJeuCo.hEvalMemory();
          fJeuxCo.remove(i);
          if (HMemoryMgr.sTrace.hIsActive()) HMemoryMgr.sTrace.hPublishDebug("Purge de " + vJeuCo + " car non utilisé depuis : " + new Date(vJeuCo.fLastUsed));
          // The index is not advanced because removal shifts the next set into slot i.
          continue;
        }
        i++;
      }
    }
    return vResult;
  }

  /**
   * Construction effective d'un composant-type à partir d'une source dont on est sûr que c'est une FC.
   * @param pSourceFc La source feuille de comportement.
   */
  protected IHComposantType xLoadCompType(IHSource pSourceFc) throws Exception {
    // A fresh parser for each sheet, so concurrent loads never share one.
    XMLReader vParser = xGetXmlReader();
    XFcSaxHandler vSaxHandler = new XFcSaxHandler(this);
    vSaxHandler.hSetXmlReader(vParser);

    InputSource vSource = null;
    try {
      vSaxHandler.hSetDocSourceFc(pSourceFc);
      vSource = new InputSource(pSourceFc.hGetInputStream());
      vSource.setSystemId(pSourceFc.hGetSystemId());

      // The sheet source resolves DTDs and entities.
      vParser.setEntityResolver(pSourceFc); // Pour la résolution des DTDs et entités
      vParser.setContentHandler(vSaxHandler);
      vParser.parse(vSource);

      vSource.getByteStream().close();
      pSourceFc.hSetUsed();
      if (sTrace.hIsActive()) sTrace.hPublishDebug("Compilation de la FC : " + pSourceFc);
    } catch (Exception e) {
      // Closes the stream on failure too, then rethrows with the sheet named.
      if (vSource != null && vSource.getByteStream() != null) vSource.getByteStream().close();
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à la lecture de la feuille de comportement '" + pSourceFc + "'.");
    } finally {
      xFreeXmlReader(vParser);
    }
    // Stays null when the handler recognised no component type.
    return vSaxHandler.fCompType;
  }

  /**
   * Crée un nouveau reader XML (pas de pool), sans chargement des DTD externes.
   */
  protected final static XMLReader xGetXmlReader() throws Exception {
    SAXParser vResult = new SAXParser();
    vResult.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
    return vResult;
  }

  /**
   * Sans effet : les readers ne sont pas mis en pool.
   */
  protected final static void xFreeXmlReader(XMLReader pReader) {
  }

  public String toString() {
    return "<jeuFc uri=\"" + fUriJeuFc + "\"/>";
  }
}
