package com.velvevo.m.bdp.item.fs;

import com.velvevo.src.ISrcNode;

/**
 * Un espace système d'un workspace : une source (ressource locale ou système de source) montée sous l'uri d'un espace.
 */
public class HSystemSpaceDef {

  protected String fSpace;

  protected ISrcNode fSource;

  /** Les items de l'espace sont chargés dès l'ouverture du workspace. */
  protected boolean fNeedPreload = false;

  /**
   * Read-only unless set otherwise.
   */
  protected boolean fReadOnly = true;

  /** L'espace système recouvre le contenu du workspace de même uri. */
  protected boolean fOverwriteMode = false;

  public String getSpace() {
    return fSpace;
  }

  public void setSpace(String pSpace) {
    fSpace = pSpace;
  }

  public ISrcNode getSource() {
    return fSource;
  }

  public void setSource(ISrcNode pSource) {
    fSource = pSource;
  }

  public boolean isNeedPreload() {
    return fNeedPreload;
  }

  public void setNeedPreload(boolean pNeedPreload) {
    fNeedPreload = pNeedPreload;
  }

  public boolean isReadOnly() {
    return fReadOnly;
  }

  public void setReadOnly(boolean pReadOnly) {
    fReadOnly = pReadOnly;
  }

  public boolean isOverwriteMode() {
    return fOverwriteMode;
  }

  public void setOverwriteMode(boolean pOverwriteMode) {
    fOverwriteMode = pOverwriteMode;
  }
}
