package eu.velvevo.orient.manager.blob;

import eu.velvevo.orient.manager.IDbManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gestionnaire des blobs d'une base ("blobManager") : les fichiers des blobs, indexés par la digest
 * de leur contenu, avec un compteur de références par chemin.
 */
public interface IBlobDbMgr extends IDbManager {

  /**
   * Flux de lecture du blob stocké sous ce chemin.
   */
  InputStream getInputStream(String pPath) throws IOException;

  /**
   * Size in bytes of the blob file stored under this path.
   */
  long getLength(String pPath);

  /**
   * The file of the blob under this path, resolved against the blobs root. The file need not
   * exist.
   */
  File getFile(String pPath);

  /**
   * Nouveau blob : son contenu s'écrit dans IBlobBuilder.getOutputStream() ; son chemin et sa digest
   * sont connus une fois ce flux fermé.
   */
  IBlobBuilder newBlob() throws IOException;

  /**
   * Une référence de plus sur le blob de ce chemin et de cette digest.
   */
  void incrementRef(String pPath, byte[] pDigest);

  /**
   * Une référence de moins ; le blob qui n'en a plus est mis à la corbeille.
   */
  void decrementRef(String pPath, byte[] pDigest);
}
