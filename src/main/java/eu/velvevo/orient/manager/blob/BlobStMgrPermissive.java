/*
 * Lenient blob manager: a missing blob is served as a shared empty file in the root, and each new
 * path gets an empty file as soon as it is allocated. Deduplication first copies the content to
 * the kept path when that file is missing, then removes the duplicate. The unsubstituted
 * super.getFile is used wherever the real location matters.
 */
package eu.velvevo.orient.manager.blob;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDbDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Si cette version de BLOB est activée :
 * <ul>
 * <li>Si vous accédez à un blob qui n'existe pas. L'opération sera ignoré et on lira un InputStream sur un fichier vide.</li>
 * </ul>
 */
public class BlobStMgrPermissive extends BlobStMgr {

  protected File fEmptyFile;

  public BlobStMgrPermissive(IDbDriver pDbDriver) {
    super(pDbDriver);
  }

  @Override
  protected File getFile(String pPath) {
    File vResult = super.getFile(pPath);
    if (vResult.exists()) return vResult;
    return fEmptyFile;
  }

  @Override
  protected String newPath() {
    String vPath = super.newPath();
    File vFile = super.getFile(vPath);
    try {
      // createNewFile fails when the parent directory does not exist yet, so the directories are
      // created and it is tried once more.
      vFile.createNewFile();
    } catch (Exception e) {
      // Exception --> le répertoire n'existe peut être pas encore.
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
    // super.getFile lets a missing file be detected instead of being replaced by the empty file.
    File vBlobToKeep = super.getFile(pPathToKeep);
    if (!vBlobToKeep.exists()) {
      try {
        vBlobToKeep.getParentFile().mkdirs();
        FileOutputStream vOut = new FileOutputStream(vBlobToKeep);
        try {
          File vSrc = super.getFile(pPathToRemove);
          FileInputStream vInput = new FileInputStream(vSrc);
          StreamUtils.write(vInput, vOut);
        } finally {
          vOut.close();
        }
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }

    }
    trashBlobNow(pPathToRemove);
  }

  @Override
  protected void initManager() {
    super.initManager();
    try {
      fEmptyFile = new File(fRoot, "~emptyBlob");
      if (!fEmptyFile.exists()) fEmptyFile.createNewFile();
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }

  }


}
