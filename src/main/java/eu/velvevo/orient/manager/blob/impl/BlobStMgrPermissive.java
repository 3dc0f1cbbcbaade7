/*
 * A variant of the blob manager that tolerates missing blob files. Integrity probing is off, and
 * lookups of a missing file resolve to a shared empty file created at initialization. Each new
 * path gets an empty file right away. Deduplication copies the removed blob's content into the
 * kept path when that file is absent, then trashes the removed one.
 */
package eu.velvevo.orient.manager.blob.impl;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDbDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class BlobStMgrPermissive extends BlobStMgr {

  protected File fEmptyFile;

  public BlobStMgrPermissive(IDbDriver pDbDriver) {
    super(pDbDriver);
  }

  @Override
  public boolean isCheckIntegrity() {
    return false;
  }

  @Override
  protected File getFile(String pPath) {
    File vResult = super.getFile(pPath);
    // Until initManager has run, fEmptyFile is null, so a missing path yields null.
    return vResult.exists() ? vResult : fEmptyFile;
  }

  @Override
  protected String newPath() {
    String vPath = super.newPath();
    File vFile = super.getFile(vPath);
    try {
      // If the first creation throws, for instance because the parent directory is missing,
      // directories are created and creation is retried once.
      vFile.createNewFile();
    } catch (Exception e) {
      try {
        vFile.getParentFile().mkdirs();
        vFile.createNewFile();
      } catch (Exception ee) {
        throw TunneledException.wrap(ee);
      }
    }
    return vPath;
  }

  @Override
  protected synchronized void dedupeBlobs(String pPathToRemove, String pPathToKeep) {
    File vBlobToKeep = super.getFile(pPathToKeep);
    // Copies only when the kept file is absent, so existing content at the kept path is never
    // overwritten.
    if (!vBlobToKeep.exists())
      try {
        vBlobToKeep.getParentFile().mkdirs();
        FileOutputStream vOut = new FileOutputStream(vBlobToKeep);
        try {
          File vSrc = super.getFile(pPathToRemove);
          StreamUtils.write(new FileInputStream(vSrc), vOut);
        } finally {
          vOut.close();
        }
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    trashBlobNow(pPathToRemove);
  }

  @Override
  protected void initManager() {
    super.initManager();
    try {
      fEmptyFile = new File(fRoot, "~emptyBlob");
      if (!fEmptyFile.exists()) {
        fEmptyFile.createNewFile();
      }
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }
}
