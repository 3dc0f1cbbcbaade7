package com.velvevo.src.helpers.base;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * SrcContentFolderBase est une implémentation partielle d'un <code>ISrcContent</code> en comportement de dossier.
 * Cette classe implémente une forme minimale de l'interface <code>ISrcContent</code>.
 * </p>
 */
public abstract class SrcContentFolderBase extends SrcContentBase {

  /**
   * A folder has no byte content: no input stream and a size of 0. Listing children is left to
   * subclasses.
   */
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    return null;
  }

  public long getTreeLastModif() {
    return -1;
  }

  public long getContentSize() {
    return 0;
  }

  /**
   * Status 2, where the file base returns 1.
   */
  public int getContentStatus() {
    return 2;
  }
  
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
