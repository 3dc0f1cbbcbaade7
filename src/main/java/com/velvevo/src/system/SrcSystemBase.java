package com.velvevo.src.system;

/**
 * Base des systèmes de sources : garde le propriétaire.
 */
public abstract class SrcSystemBase implements ISrcSystem {

  /**
   * Null until setOwner is called, or until a loader fills it in.
   */
  protected Object fOwner = null;

  @Override
  public Object getOwner() {
    return fOwner;
  }

  @Override
  public void setOwner(Object pOwner) {
    fOwner = pOwner;
  }
}
