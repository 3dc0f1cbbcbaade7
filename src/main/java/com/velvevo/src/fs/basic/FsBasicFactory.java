package com.velvevo.src.fs.basic;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.mini.FsMiniFactory;

import java.io.File;

/**
 * Création de sources "basic" sur un dossier du système de fichiers : le noeud est la racine (uri "") de la source
 * formée par son arborescence.
 */
public class FsBasicFactory {

  public static ISrcNode newNodeFromCanonicalFile(File pCanonicalFile) {
    // Passing true makes the node the root, with uri "", of a source limited to the folder's own
    // tree.
    return FsMiniFactory.newNodeFromCanonicalFile(pCanonicalFile, true);
  }

  public static ISrcNode newNodeFromPath(String pPath) throws Exception {
    return FsMiniFactory.newNodeFromPath(pPath, true);
  }
}
