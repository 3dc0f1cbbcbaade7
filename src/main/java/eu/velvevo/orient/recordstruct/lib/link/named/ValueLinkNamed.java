/*
 * Extends a small link value with an optional name, which is serialized after the base link data
 * and must match when a link is compared with this value. The name from the last load or persist
 * is kept next to the current one. When the name has changed, the value can supply a snapshot of
 * the link as it was before the change, with the old target and the old name.
 */
package eu.velvevo.orient.recordstruct.lib.link.named;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkTiny;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.ILinkNamedAdapter;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.orient.recordstruct.link.LinkUtils;

public class ValueLinkNamed extends ValueLinkTiny implements ILinkNamedAdapter {

  /**
   * fOriginalLinkName holds the name as of the last stream load or persist; fLinkName holds the
   * current name and may be null.
   */
  protected String fOriginalLinkName, fLinkName;

  public <I> I getAdapted(Class<I> pInterface) {
    // Only the named-link interface is answered here; every other request goes to the base class.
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
    // Setting the name marks the value dirty even when the new name equals the old one.
    setDirty();
    return true;
  }

  public boolean isLinkValueBindedWith(ILink pLink) {
    if (!super.isLinkValueBindedWith(pLink)) {
      return false;
    }
    ILinkNamedAdapter vNamedLinkAdapted = pLink.getAdapted(ILinkNamedAdapter.class);
    String vOtherName = vNamedLinkAdapted != null ? vNamedLinkAdapted.getLinkName() : null;
    // The names must both be null or be equal: a value named "a" matches a link named "a", but not
    // an unnamed link or a link with no named adapter.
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
    // Only the name counts here: the value is changed when the current name is not the same String
    // object as the captured original.
    return fOriginalLinkName != fLinkName;
  }

  /**
   * Snapshot of the link before the pending change: linker and key come from the live value, while
   * linked id, linked record and name come from the captured originals.
   */
  protected class OriginalNamedLink implements ILink, ILinkNamedAdapter {

    @Override
    public <T> T getAdapted(Class<T> pInterface) {
      if (pInterface == ILinkNamedAdapter.class) {
        return (T) this;
      } else {
        // The snapshot offers no adapter besides the named-link one.
        return null;
      }
    }

    @Override
    public ORID getLinkerId() {
      return ValueLinkNamed.this.getLinkerId();
    }

    @Override
    public <RET extends IRecordStruct<? extends IValue<?>>> RET getLinker() {
      return (RET) ValueLinkNamed.this.getLinker();
    }

    @Override
    public ORID getLinkedId() {
      return ValueLinkNamed.this.fOriginalLinkedRid;
    }

    @Override
    public <RET extends IRecordStruct<? extends IValue<?>>> RET getLinked() {
      return (RET) ValueLinkNamed.this.fOriginalLinkedRecord;
    }

    @Override
    public IValueLink getLinkValueInLinker() {
      return ValueLinkNamed.this;
    }

    @Override
    public IValueRevLinks<?> getRevLinksValueInLinked() {
      // Looks up the reverse-links value in the original linked record, so getLinked() must return
      // a loaded record here.
      return getLinked().getRevLinks(ValueLinkNamed.this.getStruct().getRevLinksStruct());
    }

    @Override
    public String getLinkKey() {
      return ValueLinkNamed.this.getLinkKey();
    }

    @Override
    public String getLinkName() {
      return ValueLinkNamed.this.fOriginalLinkName;
    }

  }

  @Override
  protected ILink getOriginalLink() {
    if (isBspDirty()) {
      return new OriginalNamedLink();
    } else {
      // With no change pending, the live value already describes the original link.
      return this;
    }
  }

  @Override
  protected void onPersistProps(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    super.onPersistProps(pStep, pRecord, pRemovedValue);
    // This runs after the base persist handling, so the next change is measured against the name
    // just persisted.
    fOriginalLinkName = fLinkName;
  }

  @Override
  public <RET extends IValue<ILink>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    super.copyFrom(pFromValue, pObjective);
    // The source must be an IValueLink or the cast fails; its name is read through LinkUtils.
    fLinkName = LinkUtils.getLinkName((IValueLink) pFromValue);
    return (RET) this;
  }

  @Override
  protected void writeLink(IStructWriter pWriter) {
    super.writeLink(pWriter);
    // The name goes after the base link fields, and initFromStream reads it back in that same
    // position.
    pWriter.addAsString(fLinkName);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    super.initFromStream(pStruct, pReader, pLen, pInitFromDb);
    fLinkName = pReader.getAsString();
    // A value just read from the stream starts with no pending name change.
    fOriginalLinkName = fLinkName;
  }
}
