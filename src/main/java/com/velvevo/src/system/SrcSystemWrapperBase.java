/*
 * Keeps a wrapped sub-system beside the owner inherited from SrcSystemBase, and passes that owner
 * down to the sub-system.
 */
package com.velvevo.src.system;

/**
 * Base des systèmes qui filtrent ou décorent un sous-système.
 */
public abstract class SrcSystemWrapperBase extends SrcSystemBase {

  protected ISrcSystem fSubSourceSystem = null;

  public ISrcSystem getSubSourceSystem() {
    return fSubSourceSystem;
  }

  public void setSubSourceSystem(ISrcSystem pSubSourceSystem) {
    fSubSourceSystem = pSubSourceSystem;
  }

  @Override
  public void setOwner(Object pOwner) {
    super.setOwner(pOwner);
    // The sub-system's owner is set only if it has none yet. A sub-system set after setOwner does
    // not receive the owner.
    if (fSubSourceSystem != null && fSubSourceSystem.getOwner() == null) fSubSourceSystem.setOwner(pOwner);
  }
}
