package com.velvevo.m.co.jelly;

import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.jelly.XMLOutput;

/**
 * Compresse sous forme zip une source définie
 * <p>
 * Un source peut être compressée : le fichier à compresser, ou le dossier et tous les fichiers contenus dans le dossier
 * </p>
 * <p>
 *   <tt>
 *   &lt;ns:zip src=votreSource dst=votreDestination /&gt;
 *   </tt>
 * </p>
 * <p>
 * src peut être un chemin, un File ou une {@link com.velvevo.s.co.source.IHSource} ;
 * dst peut être un chemin, un File ou une {@link com.velvevo.s.co.source.IHSourceElem}
 * </p>
 * <p>
 *   pathRoot : pour renseigner un chemin dans le zip. Par défaut, il est renseigné à vide, donc le chemin est la racine du zip.
 * </p>
 */
public class ZTagZip extends ZTag {
  /**
   * CRC-32 of zero bytes. STORED folder entries must declare their size and CRC before
   * putNextEntry.
   */
  private static final long EMPTY_CRC = (new CRC32()).getValue();
  /**
   * Source à compresser
   */
  protected Object fSrc = null;
  /**
   * Destination du fichier zippé final
   */
  protected Object fDst = null;
  /**
   * dossier racine dans le zip
   */
  protected String fPathRoot = "";
  
  /**
   * @see org.apache.commons.jelly.TagSupport#doTag(org.apache.commons.jelly.XMLOutput)
   */
  protected void xDoTag(XMLOutput pOutput) throws Exception {
    // If the source or the destination is missing, the tag does nothing and no zip is created.
    if (fDst == null || fSrc == null) return;
    OutputStream vOutputStream = null;
    if (fDst instanceof String) {
      File vFile = new File((String) fDst);
      File vParent = vFile.getParentFile();
      // Only a path destination gets its missing parent folders created. File and IHSourceElem
      // destinations are used as given.
      if (vParent != null) vParent.mkdirs();
      vOutputStream = new BufferedOutputStream(new FileOutputStream(vFile));
    } else if(fDst instanceof File) {
      vOutputStream = new BufferedOutputStream(new FileOutputStream((File) fDst));
    } else if (fDst instanceof IHSourceElem) {
      vOutputStream = ((IHSourceElem) fDst).hGetOutputStream();
    }
    ZipOutputStream vZipOutput = new ZipOutputStream(vOutputStream);
    vZipOutput.setMethod(ZipOutputStream.DEFLATED);
    try {
      //Ajouter la racine
      String vPath = "";
      long vDate = System.currentTimeMillis();
      // Example: pathRoot "a/b" adds folder entries "a/" and "a/b/", timestamped now, and
      // everything else goes under "a/b/". Empty segments such as in "a//b" are skipped by the
      // tokenizer.
      if (fPathRoot != null && fPathRoot.length() > 0) {
        StringTokenizer vTok = new StringTokenizer(fPathRoot, "/");
        while(vTok.hasMoreTokens()) {
          vPath += vTok.nextToken() + "/";
          xAddFolder(vZipOutput, vPath, vDate);
        }
      }
      // A folder source adds its children, not itself, so the folder's own name never appears in
      // the zip.
      if (fSrc instanceof IHSource) {
        int vStatus = ((IHSource) fSrc).hGetStatus();
        // 2 : dossier, 1 : fichier
        if (vStatus == 2) {
          List vFiles = new ArrayList();
          ((IHSource) fSrc).hListSourceChilds(vFiles);
          for (int i = 0; i < vFiles.size(); i++) {
            xZipFile((IHSource) vFiles.get(i), vZipOutput, vPath);
          }
        } else if (vStatus == 1) {
          xZipFile((IHSource) fSrc, vZipOutput, vPath);
        } else {
          // Any other status is treated as a missing source: a warning is logged and the zip holds
          // only the root folders.
          HLogMgr.hPublishTrace(
            "La source " + fSrc + " n'existe pas.",
            "Warning");
        }
      } else {
        File vFileSrc = null;
        if (fSrc instanceof String) {
          vFileSrc = new File((String) fSrc);
        } else {
          // Any source that is neither an IHSource nor a String is cast to File.
          vFileSrc = (File) fSrc;
        } 
        if (vFileSrc.exists()) {
          if (vFileSrc.isDirectory()) {
            File[] vFiles = vFileSrc.listFiles();
            for (int i = 0; i < vFiles.length; i++) {
              xZipFile(vFiles[i], vZipOutput, vPath);
            }
          } else {
            xZipFile(vFileSrc, vZipOutput, vPath);
          }
        } else {
          HLogMgr.hPublishTrace(
            "La source " + vFileSrc.getCanonicalPath() + " n'existe pas.",
            "Warning");
        }
      }
    } finally {
      // Closing writes the zip directory and closes the destination stream, even when zipping
      // failed.
      vZipOutput.close();
    }
  }

  protected void xZipFile(File pFile, ZipOutputStream pZipOutput, String pPath) throws Exception {
    if (pFile.isDirectory()) {
      // The trailing "/" marks the entry as a folder, and children are added under this path.
      String vPath = pPath + pFile.getName() + "/";
      xAddFolder(pZipOutput, vPath, pFile.lastModified());

      File[] vFiles = pFile.listFiles();
      for (int i = 0; i < vFiles.length; i++) {
        xZipFile(vFiles[i], pZipOutput, vPath);
      }
    } else {
      String vPath = pPath + pFile.getName();
      ZipEntry vZipEntry = new ZipEntry(vPath);
      vZipEntry.setTime(pFile.lastModified());
      // With DEFLATED, ZipOutputStream checks the bytes written against this declared size when
      // the entry is closed. A file that changes size while being zipped raises a ZipException.
      vZipEntry.setSize(pFile.length());
      // The previous entry is closed implicitly by this call, or by the final close.
      pZipOutput.putNextEntry(vZipEntry);
      HStream.hWrite(new FileInputStream(pFile), pZipOutput);
    }
  }
  
  protected void xZipFile(IHSource pFile, ZipOutputStream pZipOutput, String pPath) throws Exception {
    // Any status other than 2 is handled as a file.
    if (pFile.hGetStatus() == 2) {
      String vPath = pPath + pFile.hGetName() + "/";
      xAddFolder(pZipOutput, vPath, pFile.hGetLastModif());

      List vFiles = new ArrayList();
      pFile.hListSourceChilds(vFiles);
      for (int i = 0; i < vFiles.size(); i++) {
        xZipFile((IHSource) vFiles.get(i), pZipOutput, vPath);
      }
    } else {
      String vPath = pPath + pFile.hGetName();
      ZipEntry vZipEntry = new ZipEntry(vPath);
      vZipEntry.setTime(pFile.hGetLastModif());
      vZipEntry.setSize(pFile.hGetSize());
      pZipOutput.putNextEntry(vZipEntry);
      HStream.hWrite(pFile.hGetInputStream(), pZipOutput);
    }
  }
  
  protected void xAddFolder(ZipOutputStream pZipOutput, String pPath, long pTime) throws Exception {
    ZipEntry vZipEntry = new ZipEntry(pPath);
    vZipEntry.setTime(pTime);
    vZipEntry.setSize(0l);
    // Folder entries are stored uncompressed with size 0 and the empty CRC. A STORED entry without
    // a size and CRC is rejected by putNextEntry.
    vZipEntry.setMethod(ZipEntry.STORED);
    vZipEntry.setCrc(EMPTY_CRC);
    pZipOutput.putNextEntry(vZipEntry);
  }

  /**
   * @return Returns the fSrc.
   */
  public Object getSrc() {
    return this.fSrc;
  }
  /**
   * @param pSrc The fSrc to set.
   */
  public void setSrc(Object pSrc) {
    this.fSrc = pSrc;
  }
  /**
   * @return Returns the fDst.
   */
  public Object getDst() {
    return this.fDst;
  }
  /**
   * @param pDst The fDst to set.
   */
  public void setDst(Object pDst) {
    this.fDst = pDst;
  }

  /**
   * @return Returns the fPathRoot.
   */
  public String getPathRoot() {
    return this.fPathRoot;
  }

  /**
   * @param pPathRoot The fPathRoot to set.
   */
  public void setPathRoot(String pPathRoot) {
    this.fPathRoot = pPathRoot;
  }
}
