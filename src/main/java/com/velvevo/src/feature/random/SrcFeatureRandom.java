package com.velvevo.src.feature.random;

import com.velvevo.src.ISrcNode;

import java.security.SecureRandom;

/**
 * Création de noeuds de nom aléatoire (dossiers temporaires...).
 */
public class SrcFeatureRandom {

  protected static final SecureRandom sRandom = new SecureRandom();

  /**
   * Crée sous pParent un dossier de nom pPrefix + nombre aléatoire + pSuffix, qui n'existait pas.
   */
  public static ISrcNode newRandomFolder(ISrcNode pParent, String pPrefix, String pSuffix) throws Exception {
    for (int i = 0; i < 1000; i++) {
      // Masking the sign bit keeps the number non-negative, so the base 36 name never has a '-'.
      // Example: 35 gives "z".
      String vName = pPrefix + Long.toString(sRandom.nextLong() & Long.MAX_VALUE, 36) + pSuffix;
      ISrcNode vNode = pParent.findNodeChild(vName);
      // Only a name with content status -1 is created; after 1000 failed attempts an exception is
      // thrown.
      if (vNode.getContentStatus() == -1 && vNode.createAsFolder()) return vNode;
    }
    throw new Exception("Unable to create a random folder in " + pParent.getSrcUri());
  }
}
