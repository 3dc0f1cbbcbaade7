/*
 * Base link struct holding a link's default settings: the reverse-link struct that makes it
 * bidirectional, the on-deletion policy, the slave flag and an optional switch manager. Setters
 * return this cast to the caller's expected subtype, so configuration can be chained right after
 * construction.
 */
package eu.velvevo.orient.recordstruct.link;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

public abstract class StructLinkAbstract<T extends IValueLink> extends StructAbstract<T> implements IStructLink<T> {

  protected boolean fLinkedIsSlave;
  /**
   * Links default to noAction on deletion until setBidirLink sets another policy.
   */
  protected IValueLink.OnLinkedDeletion fOnLinkedDeletion = IValueLink.OnLinkedDeletion.noAction;
  /**
   * Null means unidirectional, and isBidirectional depends on this field alone.
   */
  protected IStruct<? extends IValueRevLinks<?>> fLinkersStruct;
  /**
   * When this is null, switchIdInAllLinkers uses ISwitchLinkedManager.DEFAULT_MANAGER.
   */
  protected ISwitchLinkedManager fSwitchLinkManager;

  public StructLinkAbstract(int pCoreStructId, int pPredefinedLength, String pName) {
    super(pCoreStructId, pPredefinedLength, pName);
  }

  public StructLinkAbstract(ExtendedStructId pExtendedId, int pPredefinedLength, String pName) {
    super(pExtendedId, pPredefinedLength, pName);
  }

  @Override
  public IStruct<? extends IValueRevLinks<?>> getRevLinksStruct() {
    return fLinkersStruct;
  }

  @SuppressWarnings("unchecked")
  public <RET extends StructLinkAbstract> RET setBidirLink(IStruct<? extends IValueRevLinks<?>> pLinkersStruct, IValueLink.OnLinkedDeletion pOnLinkedDeletion) {
    fLinkersStruct = pLinkersStruct;
    fOnLinkedDeletion = pOnLinkedDeletion;
    return (RET) this;
  }

  @Override
  public boolean isBidirectional() {
    return fLinkersStruct != null;
  }

  @Override
  public boolean isLinkedIsSlave() {
    return fLinkedIsSlave;
  }

  @SuppressWarnings("unchecked")
  public <RET extends StructLinkAbstract> RET setLinkedIsSlave(boolean pLinkedIsSlave) {
    fLinkedIsSlave = pLinkedIsSlave;
    return (RET) this;
  }

  @Override
  public IValueLink.OnLinkedDeletion onLinkedDeletion() {
    return fOnLinkedDeletion;
  }

  @Override
  public ISwitchLinkedManager getSwitchLinkManager() {
    return fSwitchLinkManager;
  }

  @SuppressWarnings("unchecked")
  public <RET extends StructLinkAbstract> RET setSwitchLinkManager(ISwitchLinkedManager pSwitchLinkManager) {
    fSwitchLinkManager = pSwitchLinkManager;
    return (RET) this;
  }

}
