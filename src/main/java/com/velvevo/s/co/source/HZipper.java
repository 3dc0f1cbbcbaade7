package com.velvevo.s.co.source;

import com.velvevo.s.fw.utils.stream.HStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zippe tout ou partie d'un arbre de sources {@link IHSource} : un fichier donne une entrée de son nom,
 * un dossier donne son contenu (pas d'entrée pour le dossier lui-même), éventuellement sous un dossier
 * racine (hSetRootFolderName).
 */
public class HZipper {

  /** CRC-32 d'un contenu vide (entrées dossiers STORED). */
  protected static final long EMPTY_CRC = 0;

  /**
   * fSource and fFilter are set per hZip call, so one instance should build one archive at a time.
   */
  protected IHSource fSource = null;

  protected String fRootFolder = null;

  protected IHSourceFilter fFilter = null;

  public HZipper() {
  }

  public void hSetRootFolderName(String pRootFolderName) {
    fRootFolder = pRootFolderName;
  }

  /**
   * Ecrit l'archive de pSource dans pStream, qui reste ouvert (finish).
   *
   * @param pFilter filtre des sources enfants (null : toutes) ; un dossier refusé l'est avec tout son
   *          contenu
   */
  public void hZip(IHSource pSource, IHSourceFilter pFilter, OutputStream pStream) throws Exception {
    // Only finish is called, never close, so pStream stays open for the caller.
    ZipOutputStream vZipOutput = new ZipOutputStream(pStream);
    try {
      fSource = pSource;
      fFilter = pFilter;
      String vPathRoot = "";
      if (fRootFolder != null) {
        // Every entry path then starts with the root folder, e.g. "root/a.txt".
        vPathRoot = fRootFolder.concat("/");
        ZipEntry vEntry = new ZipEntry(vPathRoot);
        long vTime = pSource.hGetLastModif();
        // A date of 0 or less is not set, so the entry keeps its default time.
        if (vTime > 0) vEntry.setTime(vTime);
        // A STORED entry needs its size and CRC before putNextEntry. For empty content both are 0.
        vEntry.setSize(0);
        vEntry.setMethod(ZipEntry.STORED);
        vEntry.setCrc(EMPTY_CRC);
        vZipOutput.putNextEntry(vEntry);
      }
      xZip(pSource, vZipOutput, vPathRoot);
    } finally {
      vZipOutput.finish();
    }
  }

  protected void xZip(IHSource pSource, ZipOutputStream pStream, String pParentPath) throws Exception {
    int vStatus = pSource.hGetStatus();
    if (vStatus == 1) {
      ZipEntry vEntry = new ZipEntry(pParentPath.concat(pSource.hGetName()));
      long vTime = pSource.hGetLastModif();
      if (vTime > 0) vEntry.setTime(vTime);
      pStream.putNextEntry(vEntry);
      InputStream vIn = pSource.hGetInputStream();
      // A file without a stream still gets an empty entry.
      if (vIn != null) {
        try {
          HStream.hWrite(vIn, pStream);
        } finally {
          vIn.close();
        }
      }
    } else if (vStatus == 2) {
      String vPath = pParentPath;
      // The zipped source itself adds no entry. Its children sit directly at pParentPath.
      if (pSource != fSource) {
        String vName = pSource.hGetName();
        // Parent "root/" and name "sub" give "root/sub/".
        vPath = new StringBuilder(pParentPath.length() + vName.length() + 1).append(pParentPath).append(vName).append('/').toString();
        ZipEntry vEntry = new ZipEntry(vPath);
        long vTime = pSource.hGetLastModif();
        if (vTime > 0) vEntry.setTime(vTime);
        vEntry.setSize(0);
        vEntry.setMethod(ZipEntry.STORED);
        vEntry.setCrc(EMPTY_CRC);
        pStream.putNextEntry(vEntry);
      }
      List vList = new ArrayList();
      pSource.hListSourceChilds(vList);
      for (int i = 0; i < vList.size(); i++) {
        IHSource vCh = (IHSource) vList.get(i);
        if (fFilter == null || fFilter.hIsAccepted(vCh)) {
          xZip(vCh, pStream, vPath);
        }
      }
    }
  }
}
