/*
 * Writes a zip archive of an ISrcNode tree to an output stream, either directly through zipSrcNode
 * or as a byte stream through writeIn. An optional manifest node is written first, then an
 * optional root folder entry, then xZip walks the tree: status 1 nodes become entries holding
 * their content, status 2 nodes become empty stored folder entries whose children are visited
 * through the filter. The starting node itself gets no entry, so its children sit directly under
 * the root folder or at the archive root. The stream is finished, not closed, leaving the caller's
 * stream open.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.walkers.ISrcFilterNode;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.stream.bytes.OutputStreamByteStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Un ZipperSrc permet de zipper tout ou partie d'un arbre de source {@link ISrcNode}
 * 
 */
public class ZipperSrc extends OutputStreamByteStream {

  /**
   * A stored entry needs its size and CRC before putNextEntry; the CRC-32 of zero bytes is 0,
   * which matches the empty folder entries.
   */
  protected static final long EMPTY_CRC = 0;

  protected ISrcNode fSource = null;

  protected String fRootFolder = null;

  protected ISrcFilterNode fFilter = null;

  protected ISrcNode fManifest = null;

  public ZipperSrc() {
    super();
  }

  public ZipperSrc(ISrcNode pSource, String pRootFolder, ISrcFilterNode pFilter) {
    super();
    fSource = pSource;
    fRootFolder = pRootFolder;
    fFilter = pFilter;
  }

  public void zipSrcNode(ISrcNode pSource, ISrcFilterNode pFilter, OutputStream pStream) throws Exception {
    final ZipOutputStream vZipOutput = new ZipOutputStream(pStream);
    try {
      if (fManifest != null) {
        // The manifest is written before fSource and fFilter are replaced, so it lands at the
        // archive root ahead of the tree.
        xZip(fManifest, vZipOutput, "");
      }
      // xZip compares nodes with fSource to recognise the starting node and give it no entry.
      fSource = pSource;
      fFilter = pFilter;
      // Création si nécessaire du dossier racine de l'archive
      String vPathRoot = "";
      if (fRootFolder != null) {
        // For a root folder named "site" every path is prefixed with "site/", and that folder gets
        // its own entry.
        vPathRoot = fRootFolder.concat("/");
        final ZipEntry vEntry = new ZipEntry(vPathRoot);
        vEntry.setTime(pSource.getLastModif());
        vEntry.setSize(0);
        vEntry.setMethod(ZipEntry.STORED);
        vEntry.setCrc(EMPTY_CRC);
        vZipOutput.putNextEntry(vEntry);
      }
      // Appel de la routine récursive
      xZip(pSource, vZipOutput, vPathRoot);
    } finally {
      // finish writes the central directory even after a failure, without closing pStream.
      vZipOutput.finish();
    }
  }

  protected void xZip(ISrcNode pSource, ZipOutputStream pStream, String pParentPath) throws Exception {
    final int vStatus = pSource.getContentStatus();
    if (vStatus == 1) {
      // Copie du fichier :
      final ZipEntry vEntry = new ZipEntry(pParentPath.concat(pSource.getContentName()));
      vEntry.setTime(pSource.getLastModif());
      pStream.putNextEntry(vEntry);
      final InputStream vIn = pSource.newInputStream(false);
      // A null content stream leaves an empty entry in the archive.
      if (vIn != null) {
        StreamUtils.write(vIn, pStream);
      }
    } else if (vStatus == 2) {
      // Copie du dossier :
      String vPath = pParentPath;
      // Identity comparison: only the starting node is skipped, while a nested folder gets an
      // entry ending in '/'.
      if (pSource != fSource) {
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
      for (int i = 0; i < vList.size(); i++) {
        final ISrcNode vCh = vList.get(i);
        // A child the filter does not accept is skipped with its whole subtree; with no filter
        // every child is zipped.
        if (fFilter == null || fFilter.isNodeAccepted(vCh) == ISrcFilterNode.FilterResult.accept) {
          xZip(vCh, pStream, vPath);
        }
      }
    }
  }

  @Override
  public void writeIn(OutputStream pStream) throws Exception {
    // Uses the fields set by the constructor or setters, so the source must be set before the
    // stream is written.
    zipSrcNode(fSource, fFilter, pStream);
  }

  public void setSrcNode(ISrcNode pSource) {
    fSource = pSource;
  }

  /**
   * Returns this so the call can be chained after the constructor.
   */
  public ZipperSrc setManifest(ISrcNode pManifest) {
    fManifest = pManifest;
    return this;
  }

  public void setRootFolderName(String pRootFolderName) {
    fRootFolder = pRootFolderName;
  }

  public void setSrcFilterNode(ISrcFilterNode pFilter) {
    fFilter = pFilter;
  }

}
