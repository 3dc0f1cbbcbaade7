package com.velvevo.src.helpers.base;

import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * SrcContentFileBase est une implémentation partielle d'un <code>ISrcContent</code> en comportement de fichier.
 * Cette classe implémente une forme minimale des méthodes d'un <code>ISrcContent</code>.<br>
 * Ce comportement de base consiste à ne pas avoir d'enfant et à ne permettre ni l'écriture, ni la création,
 * ni la suppression.
 * </p>
 */
public abstract class SrcContentFileBase extends SrcContentBase {
  
  /**
   * No children: the given list comes back unchanged, and with null the shared immutable empty
   * list is returned, so callers must not add to it.
   */
  public List listChildrenNames(List pListToAppend, int pStatusChilds) {
    return pListToAppend != null ? pListToAppend : Collections.EMPTY_LIST;
  }

  public long getTreeLastModif() {
    return -1;
  }

  public int getContentStatus() {
    return 1;
  }

  /**
   * Read-only: there is no output stream, and create or remove always refuse with false.
   */
  public OutputStream newOutputStream(boolean pEnsureBuffered)  throws Exception {
    return null;
  }

  public boolean createAsFile(Object... pOptions) throws Exception {
    return false;
  }
  
  public boolean createAsFolder(Object... pOptions) throws Exception {
    return false;
  }
  
  public boolean removeSrc() throws Exception {
    return false;
  }

}
