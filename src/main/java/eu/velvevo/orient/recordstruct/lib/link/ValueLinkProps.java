/*
 * Stores a properties value on an oriented link, on top of the link data that ValueLinkTiny
 * handles. It keeps the current properties and the ones last loaded or persisted. On each persist
 * it compares them by identity, so a replaced properties value is told it was removed and the new
 * one is persisted. Visits, events, copies and stream reads and writes all run the inherited link
 * first and then the properties, so the stream holds the link data followed by the properties
 * value.
 */
package eu.velvevo.orient.recordstruct.lib.link;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.IValueLink;

/**
 * an oriented link with properties on the link
 *
 * @param <P> the properties type
 */
public class ValueLinkProps<P extends IValue<?>> extends ValueLinkTiny {
  /**
   * Baseline as last read from the stream or persisted; onPersistProps compares it by identity
   * with fLinkerProps to spot a replacement.
   */
  protected P fOriginalLinkerProps;
  protected P fLinkerProps;

  /**
   * @return the properties of the link
   */
  @SuppressWarnings("unchecked")
  @Override
  public P getLinkProperties() {
    return fLinkerProps;
  }

  /**
   * set the properties on the link
   */
  @Override
  public boolean setLinkProperties(IValue<?> pProperties) {
    // The cast to P is unchecked, so a value of another type is accepted here without error; the
    // method always reports success.
    fLinkerProps = (P) pProperties;
    setDirty();
    return true;
  }

  @Override
  protected void onPersistProps(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // When the whole link is removed, only the baseline gets the removal event and is dropped; a
    // changed but never persisted fLinkerProps gets no event.
    if (pRemovedValue) {
      if (fOriginalLinkerProps != null) {
        fOriginalLinkerProps.onPersist(pStep, pRecord, pRemovedValue);
        fOriginalLinkerProps = null;
      }
    } else {
      // Example: A was persisted, then setLinkProperties(B); A receives onPersist with
      // removed=true, B the normal event.
      if (fOriginalLinkerProps != null && fOriginalLinkerProps != fLinkerProps) {
        fOriginalLinkerProps.onPersist(pStep, pRecord, true);
      }
      if (fLinkerProps != null) {
        fLinkerProps.onPersist(pStep, pRecord, pRemovedValue);
      }
      // The persisted value becomes the new baseline, so the next persist does not send A a second
      // removal.
      fOriginalLinkerProps = fLinkerProps;
    }
  }


  @Override
  protected IValueVisitor.Result acceptOnProps(IValueVisitor pVisitor) {
    // The inherited link is visited first; a stopVisiting there skips the properties.
    if (super.acceptOnProps(pVisitor) == IValueVisitor.Result.stopVisiting) {
      return IValueVisitor.Result.stopVisiting;
    }
    return fLinkerProps != null ? fLinkerProps.accept(pVisitor) : IValueVisitor.Result.gotoNext;
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    super.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    if (fLinkerProps != null) {
      fLinkerProps.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ILink>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    super.copyFrom(pFromValue, pObjective);
    IValueLink vFrom = (IValueLink) pFromValue;
    IValue<?> vLinkProps = vFrom.getLinkProperties();
    // Each properties copy gets this link as owner, and null stays null; going through
    // setLinkProperties also marks the link dirty.
    setLinkProperties(vLinkProps == null ? null : vLinkProps.copy(this, pObjective));
    return (RET) this;
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    super.initFromStream(pStruct, pReader, pLen, pInitFromDb);
    // Read right after the inherited link data, in the order writeLink writes it. The baseline is
    // set to the same instance so a freshly loaded value does not count as replaced.
    fLinkerProps = (P) pReader.getAsValueOrNull();
    fOriginalLinkerProps = fLinkerProps;
  }

  @Override
  protected void writeLink(IStructWriter pWriter) {
    super.writeLink(pWriter);
    pWriter.info("linkerProps");
    pWriter.addAsValueOrNull(fLinkerProps);
  }

}
