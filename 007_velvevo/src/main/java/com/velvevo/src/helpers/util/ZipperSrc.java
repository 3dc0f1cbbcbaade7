package com.velvevo.src.helpers.util;

import com.velvevo.s.fw.utils.stream.HStream;
import com.velvevo.s.fw.utils.stream.HVirtualStream;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.walkers.ISrcFilterNode;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zippe un ISrcNode (et ses descendants acceptés par le filtre) dans un flux.
 */
public class ZipperSrc extends HVirtualStream {

  /**
   * STORED entries must have their size and CRC set before putNextEntry, or ZipOutputStream
   * rejects them. Empty directories use 0 for both.
   */
  private final static long EMPTY_CRC = 0L; // Comme c'est un directory, qui est vide, le CRC32 est considéré comme étant 0 !!
  
  protected ISrcNode fSource = null;
  protected String fRootFolder = null;
  protected ISrcFilterNode fFilter = null;

  public ZipperSrc() {
  }
  
  public void zipSrcNode(ISrcNode pSource, ISrcFilterNode pFilter, OutputStream pStream) throws Exception {
    ZipOutputStream vZipOutput = new ZipOutputStream(pStream);
    try {
      fSource = pSource;
      fFilter = pFilter;
      String vPathRoot = "";
      if (fRootFolder != null) {
        // A root folder "export" yields a first entry "export/", and every other path is prefixed
        // with it.
        vPathRoot = fRootFolder.concat("/");
        ZipEntry vEntry = new ZipEntry(vPathRoot);
        vEntry.setTime(pSource.getLastModif());
        vEntry.setSize(0);
        vEntry.setMethod(ZipEntry.STORED);
        vEntry.setCrc(EMPTY_CRC);
        vZipOutput.putNextEntry(vEntry);
      }
      xZip(pSource, vZipOutput, vPathRoot);
    } finally {
      // finish, not close: the zip trailer is written but the caller's stream stays open.
      vZipOutput.finish();
    }
  }

  protected void xZip(ISrcNode pSource, ZipOutputStream pStream, final String pParentPath) throws Exception {
    int vStatus = pSource.getContentStatus();
    if (vStatus == 1) {
      ZipEntry vEntry = new ZipEntry(pParentPath.concat(pSource.getSrcName()));
      vEntry.setTime(pSource.getLastModif());
      pStream.putNextEntry(vEntry);
      InputStream vIn = pSource.newInputStream(false);
      // A file node without a stream still gets an empty entry. The stream is not closed here.
      if (vIn != null) HStream.hWrite(vIn, pStream);
    } else if (vStatus == 2) {
      String vPath = pParentPath;
      // The source node itself gets no entry; its children go straight under the root path.
      if (pSource != fSource) { // On ne traite pas la racine
        String vName = pSource.getSrcName();
        vPath = new StringBuilder(pParentPath.length() + vName.length() + 1).append(pParentPath).append(vName).append('/').toString();
        ZipEntry vEntry = new ZipEntry(vPath);
        vEntry.setTime(pSource.getLastModif());
        vEntry.setSize(0);
        vEntry.setMethod(ZipEntry.STORED);
        vEntry.setCrc(EMPTY_CRC);
        pStream.putNextEntry(vEntry);
      }
      List vList = new ArrayList();
      // Children are read from the list passed in; the return value is ignored.
      pSource.listChildrenNodes(vList);
      for (int i = 0; i < vList.size(); i++) {
        ISrcNode vCh = (ISrcNode) vList.get(i);
        // A rejected folder skips its whole subtree. Statuses other than 1 and 2 write nothing.
        if (fFilter == null || fFilter.isNodeAccepted(vCh)) xZip(vCh, pStream, vPath);
      }
    }
  }

  @Override
  public void hWriteIn(OutputStream pStream) throws Exception {
    // Uses the setter values; zipSrcNode also overwrites fSource and fFilter on each call.
    zipSrcNode(fSource, fFilter, pStream);
  }

  public void setSrcNode(ISrcNode pSource) {
    fSource = pSource;
  }

  /**
   * Set the name of the root folder in the zip. By default <code>null</code>: the files are put at the root of the zip.
   * 
   */
  public void setRootFolderName(String pRootFolderName) {
    fRootFolder = pRootFolderName;
  }

  /**
   * Filter applied to the children nodes to zip.
   * 
   */
  public void setSrcFilterNode(ISrcFilterNode pFilter) {
    fFilter = pFilter;
  }

}
