/*
 * Keeps one facet's cached output file valid: isUpToDate, called first, reads the shared CacheDef
 * status (0 no cache, 1 cache present, any other value generation in progress) under a lock on
 * that CacheDef. When it returns false, it has set status 2 and opened a new temporary file and a
 * new definition; the caller then fills getFileCache, records each input with addDependance, and
 * ends with saveCache or cancelCache. The definition is a tab-separated string: a header, then one
 * uri, sub-item id, facet params and time record per dependency, with the cache file name after
 * the last tab.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.facet.IFacet;
import com.velvevo.m.bdp.facet.IFacetCache;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcNode;

import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;

import java.io.File;

public class FacetCache implements IFacetCache{

  protected TransfCacheMgr fCacheMgr;
  protected XItemCache fItem;
  protected TransfCacheMgr.CacheDef fCachDef;
  protected File fFileCache;
  /**
   * Definition being built for the new cache; null until isUpToDate returns false.
   */
  protected StringBuilder fNewDef;
  /**
   * Previous cache file, set only when an existing cache was found stale; saveCache and
   * cancelCache use it to tell a replacement from a first creation.
   */
  protected File fOldFile = null;
  
  public FacetCache(TransfCacheMgr pCacheMgr, XItemCache pItem, TransfCacheMgr.CacheDef pCachDef) {
    fCacheMgr = pCacheMgr;
    fItem = pItem;
    fCachDef = pCachDef;
  }

  /**
   * Null until isUpToDate has run.
   */
  public File getFileCache() throws Exception{
    return fFileCache;
  }

  public boolean isUpToDate() throws Exception {
    boolean vOk = true;
    synchronized(fCachDef) {
      for(;;){
         switch (fCachDef.fStatus) {
           case 0 : {
             // Pas de cache : on crée le fichier de cache
             try {
               // TransfCacheMgr is used as the parent directory, so the file is named "fac" plus a
               // random part inside it.
               fFileCache = File.createTempFile("fac", "", fCacheMgr);  // try/catch : le dossier du cache n'est pas toujours créé
             } catch (Exception e) {
               fCacheMgr.mkdirs();
               fFileCache = File.createTempFile("fac", "", fCacheMgr);
             }
             // Status 2 makes any other caller of isUpToDate on this CacheDef wait in the default
             // branch until this generation ends.
             fCachDef.fStatus = 2;
             fNewDef = new StringBuilder(fCachDef.fDef.length()+128);
             fNewDef.append(fCachDef.fDef);
             return false;
           }
           case 1 : {
             // Nom du fichier de cache
             int vStartName = fCachDef.fDef.lastIndexOf('\t');
             fFileCache = new File(fCacheMgr, fCachDef.fDef.substring(vStartName+1));
             int vPrevTab = 0, vNextTab = fCachDef.fDef.indexOf('\t');
             for(;;){
               vPrevTab = vNextTab+1 ; vNextTab = fCachDef.fDef.indexOf('\t', vPrevTab);
               if (vNextTab < 0 || fCachDef.fDef.indexOf('\t', vNextTab) < 0) break;
               // on récupère l'uri
               String vUri = fCachDef.fDef.substring(vPrevTab, vNextTab);
               // Id SubItem
               vPrevTab = vNextTab+1 ; vNextTab = fCachDef.fDef.indexOf('\t', vPrevTab);
               String vIdSubItem = fCachDef.fDef.substring(vPrevTab, vNextTab);
               // Fct Params
               vPrevTab = vNextTab+1 ; vNextTab = fCachDef.fDef.indexOf('\t', vPrevTab);
               String vFacetParams = fCachDef.fDef.substring(vPrevTab, vNextTab);
               // On récupère le temps ...
               vPrevTab = vNextTab+1 ; vNextTab = fCachDef.fDef.indexOf('\t', vPrevTab);
               String vTime = fCachDef.fDef.substring(vPrevTab, vNextTab);
              
               // Si le fct param est vide alors on demande les date de l'item
               if(vFacetParams.length()==0){
                 IItemDef vItem = fItem.getWsp().hGetItemDef(vUri);
                 if(vItem.getSrcNode().getTreeLastModif() != Long.parseLong(vTime)){
                   vOk = false;
                   break;
                 }
               } else {
                 // Sinon on va chercher la fct si elle existe encore
                 IItem vItem = fItem.getWsp().hGetItem(vUri);
                 if(vItem==null) {
                   vOk = false;
                   break;
                 }
                 
                 // The facet module is looked up by the sub-item signature when a sub-item id was
                 // recorded, otherwise by the item signature.
                 String vSgn = vIdSubItem.length() > 0 ? vItem.getSubItemSgn(vIdSubItem) : vItem.getSignature();
                 HTransformParams vParams = HTransformParams.hNewParamsTransformByQueryString(vFacetParams,"UTF-8");
                 String vFacetName = vParams.hGetValueParam("facet");
                 IHModule vModule = vItem.getItemType().getSgnModule(vFacetName, vSgn);
                 if(vModule==null|| !(vModule instanceof IFacet)) {
                   vOk = false;
                   break;
                 }
                 ISrcNode vSrc = ((IFacet)vModule).getFacet(fItem.getSource(), (vIdSubItem.length() > 0 ? vIdSubItem : null) ,vParams);
                 if (vSrc == null || vSrc.getTreeLastModif() != Long.parseLong(vTime)) {
                   vOk = false;
                   break;
                 }
               }
             }
             // Si un des test a échoué on réinitialise la def
             if(!vOk){
               fCachDef.fStatus = 2;
               fOldFile = fFileCache;
               fFileCache = File.createTempFile("fac", "", fCacheMgr);
               int vTab = fCachDef.fDef.indexOf('\t');
               fNewDef = new StringBuilder(vTab+128);
               fNewDef.append(fCachDef.fDef.substring(0, vTab));
             }
             return vOk;
           }
           default : {
             // Génération en cours : on attend
             Thread.sleep(200);
             break ;
           }
         }
      }
      } // fin sync
   
  }
  public void saveCache() throws Exception {
    fCachDef.fDef = fNewDef.toString();
    // No old file means the cache is new; otherwise the existing definition is replaced and the
    // stale file deleted.
    if(fOldFile==null) fCacheMgr.saveNewCacheDef(fCachDef, fFileCache);
    else {
        fCacheMgr.saveCacheDef(fCachDef, fFileCache);
        try {fOldFile.delete();} catch(Exception e){}
    }
  }

  public void cancelCache() {
    // Restores status 1 when an old cache still exists (its definition is unchanged), else 0, so
    // the next caller retries.
    fCachDef.fStatus = fOldFile==null? (short) 0 : (short) 1;
    try {fFileCache.delete();} catch(Exception e){}
   }

  /**
   * Appends one record; e.g. uri "/a.xml", no sub-item, null params and time 1000 give
   * "\t/a.xml\t\t\t1000".
   */
  public void addDependance(IItemDef pItem, String pIdSubItem, HTransformParams pFacetParams, long pLastUpdt) throws Exception {
    fNewDef.append('\t');
    fNewDef.append(pItem.getUri());
    fNewDef.append('\t');
    if(pIdSubItem!=null) fNewDef.append(pIdSubItem);
    fNewDef.append('\t');
    if(pFacetParams!=null) fNewDef.append(pFacetParams);
    fNewDef.append('\t');
    fNewDef.append(pLastUpdt);
  }

}
