/*
 * Zips an ISrcNode tree like ZipperSrc, but through the Apache Ant zip classes so that the
 * encoding of entry names can be chosen. zipSrcNode is overridden and calls an xZip overload
 * taking Ant's ZipOutputStream; because the parameter type differs, that overload does not
 * override the parent's xZip, and recursion stays in it. writeIn, inherited, calls this
 * zipSrcNode.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.walkers.ISrcFilterNode;

import eu.velvevo.commons.stream.StreamUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

/**
 * L'encoding des noms de fichiers n'est plus imposé
 * 
 */
public class ZipperSrcFreeEncoding extends ZipperSrc {
  
  /**
   * Shared default copied into each instance when it is built, so changing it affects only zippers
   * created afterwards.
   */
  public static String sFileNameEncoding = "Cp437";
  
  protected String fFileNameEncoding = sFileNameEncoding;

  public ZipperSrcFreeEncoding() {
    super();
  }

  public ZipperSrcFreeEncoding(ISrcNode pSource, String pRootFolder, ISrcFilterNode pFilter) {
    super(pSource, pRootFolder, pFilter);
  }

  /**
   * An explicit encoding replaces the shared default for this instance only.
   */
  public ZipperSrcFreeEncoding(ISrcNode pSource, String pRootFolder, ISrcFilterNode pFilter, String pNameEncoding) {
    super(pSource, pRootFolder, pFilter);
    fFileNameEncoding = pNameEncoding; 
  }

  public String getFileNameEncoding()  {
    return fFileNameEncoding;
  }

  public void setFileNameEncoding(String pFileNameEncoding)  {
    // Takes effect at the next zipSrcNode call, since the encoding is applied when the output
    // stream is created.
    this.fFileNameEncoding = pFileNameEncoding;
  }

  @Override
  public void zipSrcNode(ISrcNode pSource, ISrcFilterNode pFilter, OutputStream pStream) throws Exception  {
    final ZipOutputStream vZipOutput = new ZipOutputStream(pStream);
    // The encoding is set before any entry is written, so every name, the manifest's included,
    // uses it.
    vZipOutput.setEncoding(fFileNameEncoding);
    try {
      if(fManifest != null) {
        // The argument is Ant's stream type, so this call resolves to this class's xZip overload.
        xZip(fManifest, vZipOutput, "");
      }
      fSource = pSource;
      fFilter = pFilter;
      // Création si nécessaire du dossier racine de l'archive
      String vPathRoot = "";
      if(fRootFolder != null) {
        vPathRoot = fRootFolder.concat("/");
        final ZipEntry vEntry = new ZipEntry(vPathRoot);
        vEntry.setTime(pSource.getLastModif());
        vEntry.setSize(0);
        vEntry.setMethod(ZipEntry.STORED);
        // Same empty-entry rule as the parent: size 0 and CRC 0 before putNextEntry for a stored
        // folder entry.
        vEntry.setCrc(EMPTY_CRC);
        vZipOutput.putNextEntry(vEntry);
      }
      // Appel de la routine récursive
      xZip(pSource, vZipOutput, vPathRoot);
    } finally {
      // As in the parent, the archive is finished whatever happens, and pStream stays open.
      vZipOutput.finish();
    }
  }

  /**
   * Same walk as ZipperSrc.xZip over Ant's stream: status 1 copies content, status 2 writes a
   * folder entry except for the starting node, then visits accepted children.
   */
  protected void xZip(ISrcNode pSource, ZipOutputStream pStream, String pParentPath) throws Exception {
    final int vStatus = pSource.getContentStatus();
    if(vStatus == 1) {
      // Copie du fichier :
      final ZipEntry vEntry = new ZipEntry(pParentPath.concat(pSource.getContentName()));
      vEntry.setTime(pSource.getLastModif());
      pStream.putNextEntry(vEntry);
      final InputStream vIn = pSource.newInputStream(false);
      if(vIn != null)
        StreamUtils.write(vIn, pStream);
    } else if(vStatus == 2) {
      // Copie du dossier :
      String vPath = pParentPath;
      // The starting node is recognised by identity with fSource, set in zipSrcNode before this
      // call.
      if(pSource != fSource) {
        final String vName = pSource.getContentName();
        vPath = new StringBuilder(pParentPath.length() + vName.length() + 1).append(pParentPath).append(vName).append('/').toString();
        final ZipEntry vEntry = new ZipEntry(vPath);
        vEntry.setTime(pSource.getLastModif());
        vEntry.setSize(0);
        vEntry.setMethod(ZipEntry.STORED);
        vEntry.setCrc(EMPTY_CRC);
        pStream.putNextEntry(vEntry);
      }
      // Appel récursif de la fonction pour lister les enfants
      final List<ISrcNode> vList = new ArrayList<ISrcNode>();
      pSource.listChildrenNodes(vList);
      for(int i = 0; i < vList.size(); i++) {
        final ISrcNode vCh = vList.get(i);
        // A child the filter does not accept is left out together with all its descendants.
        if(fFilter == null || fFilter.isNodeAccepted(vCh) == ISrcFilterNode.FilterResult.accept) {
          xZip(vCh, pStream, vPath);
        }
      }
    }

  }
}
