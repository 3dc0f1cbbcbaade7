/*
 * Adds to a link with properties a second value, the both-side properties, which callers reach
 * through getAdapted with ILinkBothSidePropertiesAdapter. It tracks that value exactly like the
 * link properties: it keeps a current value and a baseline, sends a replaced value a removal on
 * persist, and reports a pending change through isBspDirty. Every override calls the inherited
 * version first and then handles the both-side value. The stream layout is therefore base link
 * data, link properties, then both-side properties, and initFromStream must read in that same
 * order.
 */
package eu.velvevo.orient.recordstruct.lib.link;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.ILinkBothSidePropertiesAdapter;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;

public class ValueLinkPropsBsp<P extends IValue<?>, BSP extends IValue<?>> extends ValueLinkProps<P> implements ILinkBothSidePropertiesAdapter<BSP> {
  /**
   * Baseline both-side value from the stream or the last persist; isBspDirty and onPersistProps
   * compare it by identity with fBothSideProps.
   */
  protected BSP fOriginalBothSideProps;
  protected BSP fBothSideProps;

  /**
   * An ILink view that answers the linked side from the original linked id and record, while the
   * linker id, linker, key and link value come from the enclosing link.
   */
  protected class OriginalLink implements ILink {

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getAdapted(Class<T> pInterface) {
      // Offers no adapters, whatever interface is asked for.
      return null;
    }

    @Override
    public ORID getLinkerId() {
      return ValueLinkPropsBsp.this.getLinkerId();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <RET extends IRecordStruct<? extends IValue<?>>> RET getLinker() {
      return (RET) ValueLinkPropsBsp.this.getLinker();
    }

    @Override
    public ORID getLinkedId() {
      return fOriginalLinkedRid;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <RET extends IRecordStruct<? extends IValue<?>>> RET getLinked() {
      return (RET) fOriginalLinkedRecord;
    }

    @Override
    public IValueLink getLinkValueInLinker() {
      return ValueLinkPropsBsp.this;
    }

    @Override
    public IValueRevLinks<?> getRevLinksValueInLinked() {
      // Finds the reverse-links value inside the original linked record, using this link's
      // struct's reverse-links struct; it needs that original record to be present.
      return getLinked().getRevLinks(ValueLinkPropsBsp.this.getStruct().getRevLinksStruct());
    }

    @Override
    public String getLinkKey() {
      return ValueLinkPropsBsp.this.getLinkKey();
    }

  }

  @SuppressWarnings("unchecked")
  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    // The class is matched exactly, so any other interface goes to the inherited lookup.
    if (pInterface == ILinkBothSidePropertiesAdapter.class) {
      return (I) this;
    }
    return super.getAdapted(pInterface);
  }


  @Override
  public BSP getBothSideProperties() {
    return fBothSideProps;
  }

  @Override
  public void setBothSideProperties(BSP pBothSideProps) {
    fBothSideProps = pBothSideProps;
    // Marks dirty on every call, even when the same instance is set again.
    setDirty();
  }

  @Override
  protected void onPersistProps(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    super.onPersistProps(pStep, pRecord, pRemovedValue);
    if (pRemovedValue) {
      if (fOriginalBothSideProps != null) {
        fOriginalBothSideProps.onPersist(pStep, pRecord, pRemovedValue);
        fOriginalBothSideProps = null;
      }
    } else {
      if (fOriginalBothSideProps != null && fOriginalBothSideProps != fBothSideProps) {
        fOriginalBothSideProps.onPersist(pStep, pRecord, true);
      }
      if (fBothSideProps != null) {
        fBothSideProps.onPersist(pStep, pRecord, pRemovedValue);
      }
      fOriginalBothSideProps = fBothSideProps;
    }
  }

  @Override
  protected boolean isBspDirty() {
    // Identity only: an equal but distinct instance counts as dirty, and restoring the original
    // instance clears it.
    return fBothSideProps != fOriginalBothSideProps;
  }

  @Override
  protected IValueVisitor.Result acceptOnProps(IValueVisitor pVisitor) {
    if (super.acceptOnProps(pVisitor) == IValueVisitor.Result.stopVisiting) {
      return IValueVisitor.Result.stopVisiting;
    }
    // Runs only after the inherited visit of the link and link properties returned something other
    // than stopVisiting.
    return fBothSideProps != null ? fBothSideProps.accept(pVisitor) : IValueVisitor.Result.gotoNext;
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    super.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    if (fBothSideProps != null) {
      fBothSideProps.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ILink>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    // The inherited copyFrom already copies the link properties; the both-side properties are
    // copied here.
    super.copyFrom(pFromValue, pObjective);
    // A source without the adapter leaves this link's current both-side value untouched.
    if (pFromValue instanceof ILinkBothSidePropertiesAdapter) {
      IValue<?> vBsp = ((ILinkBothSidePropertiesAdapter<?>) pFromValue).getBothSideProperties();
      setBothSideProperties(vBsp == null ? null : (BSP) vBsp.copy(this, pObjective));
    }
    return (RET) this;
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    super.initFromStream(pStruct, pReader, pLen, pInitFromDb);
    // Read after the link properties that super.initFromStream consumed, matching writeLink; the
    // baseline takes the same instance.
    fBothSideProps = (BSP) pReader.getAsValueOrNull();
    fOriginalBothSideProps = fBothSideProps;
  }

  @Override
  protected ILink getOriginalLink() {
    // Returns this link itself: the reverse links remove an old link by its linker id or by its
    // both-side properties, which the OriginalLink view does not expose.
    return this;
  }

  @Override
  protected void writeLink(IStructWriter pWriter) {
    super.writeLink(pWriter);
    // Written last, after the link properties, so its position matches the read in initFromStream.
    pWriter.info("bsp");
    pWriter.addAsValueOrNull(fBothSideProps);
  }

}
