package com.velvevo.src.fs.mini;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;

import java.io.File;

/**
 * Création de noeuds et contenus d'une source "mini" : le système de fichiers lu directement.
 */
public class FsMiniFactory {

  /**
   * Noeud d'un fichier ou dossier (chemin canonique).
   * 
   * @param pAsRoot le noeud est la racine (uri "") d'une source limitée à son arborescence ; sinon la source est
   *          tout le système de fichiers et l'uri du noeud est son chemin absolu (séparateurs '/').
   */
  public static ISrcNode newNodeFromCanonicalFile(File pCanonicalFile, boolean pAsRoot) {
    if (pAsRoot) {
      // The file itself is the file root, so uris found from this node resolve inside its tree.
      return new FsMiniSrcNode(pCanonicalFile.getPath()).initNode("", pCanonicalFile);
    }
    // Climbs to the file-system root, such as "/" or "C:\". The uri is the path with that prefix
    // cut off, separators turned to '/' and a leading '/' added: "C:\a\b" gives "/a/b". The root
    // itself gives "".
    File vRoot = pCanonicalFile;
    while (vRoot.getParentFile() != null) vRoot = vRoot.getParentFile();
    String vUri = pCanonicalFile.getPath().substring(vRoot.getPath().length()).replace(File.separatorChar, '/');
    if (vUri.length() > 0 && vUri.charAt(0) != '/') vUri = "/".concat(vUri);
    // The file-system root is kept as file root, so findNodeByUri resolves absolute uris from it.
    return new FsMiniSrcNode(pCanonicalFile.getPath()).initNode(vUri, vRoot);
  }

  /** Idem à partir d'un chemin (rendu canonique). */
  public static ISrcNode newNodeFromPath(String pPath, boolean pAsRoot) throws Exception {
    return newNodeFromCanonicalFile(new File(pPath).getCanonicalFile(), pAsRoot);
  }

  /** Contenu d'un fichier ou dossier (chemin canonique), sans source autour. */
  public static ISrcContent newContentFromCanonicalFile(File pCanonicalFile) {
    return new FsMiniSrcContent(pCanonicalFile.getPath());
  }
}
