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

  public long getLastModifWithChildren() throws Exception {
    return -1;
  }

  public int getContentSize() throws Exception {
    return 0;
  }

  /**
   * Status 2, where the file base returns 1.
   */
  public int getContentStatus() throws Exception {
    return 2;
  }
  
  public OutputStream newOutputStream(boolean pEnsureBuffered)  throws Exception {
    return null;
  }
  
  public boolean createAsFile() throws Exception {
    return false;
  }
  
  public boolean createAsFolder() throws Exception {
    return false;
  }
  
  public boolean removeSrc() throws Exception {
    return false;
  }
}
