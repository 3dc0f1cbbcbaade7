package eu.velvevo.orient.manager.blob;

import eu.velvevo.orient.manager.IStManager;

import java.io.File;

/**
 * Gestionnaire des blobs au niveau du storage.
 */
public interface IBlobStMgr extends IStManager {

  /**
   * Le dossier racine des fichiers des blobs.
   */
  File getBlobsRoot();
}
