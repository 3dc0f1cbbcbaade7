/*
 * Manages a directory, itself this File, of transformation cache files, indexed by a file whose
 * name is "idx" followed by fLastUpdtItem. getCacheDef loads the index once into the shared
 * fCaches array, one definition per line, all marked OK; if the index file is absent, each listed
 * entry is passed to XItemCache.deleteFiles. Unknown keys get a NEW entry at the first free slot.
 * saveNewCacheDef appends one line, while saveCacheDef rewrites the whole index; all three lock on
 * the manager.
 */
package com.velvevo.m.bdp.item.fs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * Permet de gérer une série de fichiers caches. On utilise la définition du fichier cache afin de gérer la base d'index.
 * <p>Un cache se définit par une suite de traitements appliquées aux items.
 */
public class TransfCacheMgr extends File {

  /**
   * Index entry: fDef holds the key, followed by a tab and the cache file name once saved; fStatus
   * takes one of the STATUS_ values.
   */
  public static class CacheDef {

    public String  fDef;
    public volatile short   fStatus;

    public CacheDef(String pDef, short pStatus){
      fDef = pDef;
      fStatus = pStatus;
    }
  }

  public static final short  STATUS_NEW = 0;
  public static final short  STATUS_OK = 1;
  public static final short  STATUS_INWRITE = 2;

  protected long  fLastUpdtItem;
  protected CacheDef[] fCaches = null;

  /**
   * @param pLastUpdtItem Dernière date de mise a jour des items.
   */
  public TransfCacheMgr(File pParent, String pChild, long pLastUpdtItem) {
    super(pParent, pChild);
    fLastUpdtItem = pLastUpdtItem;
  }

  public synchronized CacheDef getCacheDef(String pKeyDef) {
    if(fCaches == null){
      // Cas idx non présent : on supprime tout.
      File vFileIdx = xBuildIndexFile();
      // The index name depends on fLastUpdtItem, so an index written under another update time is
      // not found here.
      if(! vFileIdx.isFile()){
        fCaches = new CacheDef[3];
        try {
          File[] vFiles = listFiles();
          if(vFiles != null) for(int i=0; i<vFiles.length; i++){
            XItemCache.deleteFiles(vFiles[i]);
          }
        }catch(Exception ex){}
      }else{
        try {
          BufferedReader vIn = new BufferedReader(new FileReader(vFileIdx));
          try {
            fCaches = new CacheDef[12];
            int vIdx = 0;
            for(String vLine = vIn.readLine(); vLine != null; vLine = vIn.readLine()){
              // A full array grows by 32: reading a 13th line turns 12 slots into 44.
              if(vIdx == fCaches.length){
                CacheDef[] vNew = new CacheDef[vIdx+32];
                System.arraycopy(fCaches, 0, vNew, 0, vIdx);
                vNew[vIdx++] = new CacheDef(vLine, STATUS_OK);
                fCaches = vNew;
              }else{
                fCaches[vIdx++] = new CacheDef(vLine, STATUS_OK);
              }
            }
          } finally {
            vIn.close();
          }
        }catch(Exception ex){
          // If reading fails, the table restarts empty, so every key is then treated as NEW.
          fCaches = new CacheDef[3];
        }
      }
    }
    int i = 0;
    // recherche du cache
    for(; i<fCaches.length; i++){
      CacheDef vCach = fCaches[i];
      if(vCach == null) break;
      String vDef = vCach.fDef;
      // The key must match up to a tab or the end: "abc" matches "abc" and "abc\tf1" but not
      // "abcd".
      if(vDef.startsWith(pKeyDef) && (vDef.length() == pKeyDef.length() || vDef.charAt(pKeyDef.length()) == '\t')){
        return vCach;
      }
    }
    // Si nouveau : on ajoute à la fin, si besoin on étend.
    CacheDef vNewCach = new CacheDef(pKeyDef, STATUS_NEW);
    // Entries fill slots from index 0 without gaps, so the first null slot is both the end of the
    // search and the place to insert.
    if(i < fCaches.length) fCaches[i] = vNewCach;
    else{
      CacheDef[] vNewArr = new CacheDef[fCaches.length + 3];
      System.arraycopy(fCaches, 0, vNewArr, 0, fCaches.length);
      vNewArr[fCaches.length] = vNewCach;
      fCaches = vNewArr;
    }
    return vNewCach;
  }

  public synchronized void saveCacheDef(CacheDef pCacheDef, File pNewFile) throws Exception {
    int vTab = pCacheDef.fDef.indexOf('\t');
    // Keeps only the key, so a previous file name is replaced rather than stacked.
    String vStartDef = vTab < 0 ? pCacheDef.fDef : pCacheDef.fDef.substring(0, vTab);
    pCacheDef.fDef = vStartDef + '\t' + pNewFile.getName();
    pCacheDef.fStatus = TransfCacheMgr.STATUS_OK;
    File vFileIdx = xBuildIndexFile();
    FileWriter vWriter;
    // If opening the writer fails, the directory is created and the open is tried once more.
    try {vWriter = new FileWriter(vFileIdx);} catch(Exception ex){
      mkdirs();
      vWriter = new FileWriter(vFileIdx);
    }
    try {
      for(int i=0; i<fCaches.length; i++){
        CacheDef vCache = fCaches[i];
        // The finally block still closes the writer on this early return.
        if(vCache == null) return;
        // Entries that are not OK are left out of the file but stay in memory.
        if(vCache.fStatus == TransfCacheMgr.STATUS_OK){
          vWriter.write(vCache.fDef);
          vWriter.write('\n');
        }
      }
    } finally {
      vWriter.close();
    }
  }

  public synchronized void saveNewCacheDef(CacheDef pCacheDef, File pNewFile) throws Exception {
    pCacheDef.fDef = pCacheDef.fDef + '\t' + pNewFile.getName();
    File vFileIdx = xBuildIndexFile();
    FileWriter vWriter;
    try {vWriter = new FileWriter(vFileIdx, true);} catch(Exception ex){
      mkdirs();
      vWriter = new FileWriter(vFileIdx, true);
    }
    try {
      vWriter.write(pCacheDef.fDef);
      vWriter.write('\n');
    } finally {
      vWriter.close();
    }
    pCacheDef.fStatus = STATUS_OK;
  }

  protected File xBuildIndexFile(){
    return new File(this, "idx" + Long.toString(fLastUpdtItem));
  }
}
