/*
 * Gives a link value that also carries properties the same optional name, appended after the base
 * link data in the stream. A name change adds to the base class's own change detection. The
 * pre-change snapshot reuses the base snapshot and adds only the old name.
 */
package eu.velvevo.orient.recordstruct.lib.link.named;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkPropsBsp;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.ILinkNamedAdapter;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.LinkUtils;

public class ValueLinkNamedPropsBsp<P extends IValue<?>, BSP extends IValue<?>> extends ValueLinkPropsBsp<P, BSP> implements ILinkNamedAdapter {

  /**
   * Name as of the last load or persist, and the current name, which may be null.
   */
  protected String fOriginalLinkName, fLinkName;

  public <I> I getAdapted(Class<I> pInterface) {
    if (pInterface == ILinkNamedAdapter.class) {
      return (I) this;
    } else {
      return super.getAdapted(pInterface);
    }
  }

  public String getLinkName() {
    return fLinkName;
  }

  public boolean setLinkName(String pName) {
    fLinkName = pName;
    setDirty();
    return true;
  }

  public boolean isLinkValueBindedWith(ILink pLink) {
    if (!super.isLinkValueBindedWith(pLink)) {
      return false;
    }
    ILinkNamedAdapter vNamedLinkAdapted = pLink.getAdapted(ILinkNamedAdapter.class);
    String vOtherName = vNamedLinkAdapted != null ? vNamedLinkAdapted.getLinkName() : null;
    // A match needs both names null or both equal; a named value never matches an unnamed link.
    if (fLinkName == null) {
      return vOtherName == null;
    }
    if (vOtherName == null) {
      return false;
    }
    return fLinkName.equals(vOtherName);
  }

  @Override
  protected boolean isBspDirty() {
    // Base-class changes are checked first; otherwise the value is changed when the current name
    // is not the same object as the captured original.
    if (super.isBspDirty()) {
      return true;
    }
    return fOriginalLinkName != fLinkName;
  }

  /**
   * Takes every non-name part of the snapshot from the base OriginalLink and adds only the
   * captured name.
   */
  protected class OriginalNamedLink extends ValueLinkPropsBsp<P, BSP>.OriginalLink implements ILinkNamedAdapter {

    protected OriginalNamedLink() {
      super();
    }

    @Override
    public <T> T getAdapted(Class<T> pInterface) {
      if (pInterface == ILinkNamedAdapter.class) {
        return (T) this;
      } else {
        return null;
      }
    }

    @Override
    public String getLinkName() {
      return ValueLinkNamedPropsBsp.this.fOriginalLinkName;
    }

  }

  @Override
  protected ILink getOriginalLink() {
    if (isBspDirty()) {
      return new OriginalNamedLink();
    } else {
      // With nothing changed, the live value stands in for the original link.
      return this;
    }
  }

  @Override
  protected void onPersistProps(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    super.onPersistProps(pStep, pRecord, pRemovedValue);
    // After the base persist handling, the current name becomes the baseline for the next
    // comparison.
    fOriginalLinkName = fLinkName;
  }

  @Override
  public <RET extends IValue<ILink>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    super.copyFrom(pFromValue, pObjective);
    // The source must be a link value or the cast fails.
    fLinkName = LinkUtils.getLinkName((IValueLink) pFromValue);
    return (RET) this;
  }

  @Override
  protected void writeLink(IStructWriter pWriter) {
    super.writeLink(pWriter);
    // Written after the base link data; initFromStream must read it at the same position.
    pWriter.addAsString(fLinkName);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    super.initFromStream(pStruct, pReader, pLen, pInitFromDb);
    fLinkName = pReader.getAsString();
    fOriginalLinkName = fLinkName;
  }
}
