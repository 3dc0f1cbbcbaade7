package eu.velvevo.orient.manager.blob;

import java.io.OutputStream;

/**
 * Écriture d'un nouveau blob (IBlobDbMgr.newBlob()).
 */
public interface IBlobBuilder {

  /**
   * Le flux où écrire le contenu du blob ; le même flux à chaque appel. Il doit être fermé.
   */
  OutputStream getOutputStream();

  /**
   * Le chemin du blob, lisible une fois le flux fermé (celui d'un blob identique déjà stocké le cas échéant).
   */
  String getBlobPath();

  /**
   * La digest du contenu, lisible une fois le flux fermé.
   */
  byte[] getBlobDigest();
}
