package eu.velvevo.wspodb.struct.lib.histovers;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.link.IStructLink;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.wspodb.struct.IValueSrcContent;

/**
 * Extension d'historique ou de versions qui porte un lien vers l'entrée qui la précède dans sa chaîne
 * (ValueHistoRoot, ValueSnapshotRoot, ValueSnapshot) : le lien suit onPersist, onEvent et accept,
 * et seul un déplacement l'emporte (copyLinkForMove).
 */
public abstract class ValueHistoVersLinkAbstract<T> extends ValueHistoVersAbstract<T> {

  /** Le lien (cf getLinkStruct()), null tant qu'il n'y en a pas. */
  protected IValueLink fLink;

  protected ValueHistoVersLinkAbstract() {
  }

  protected ValueHistoVersLinkAbstract(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  /** Le type du lien : WspOdbTypes.LINK_OLDER_HISTO ou LINK_OLDER_SNAPSHOT. */
  protected abstract IStructLink<? extends IValueLink> getLinkStruct();

  protected IValueLink getLink() {
    unmarshall();
    return fLink;
  }

  protected IValueLink getOrCreateLink() {
    unmarshall();
    if (fLink == null) {
      // Creates a link with no target, owned by this value. It is marked dirty so the new link
      // gets written.
      fLink = getLinkStruct().toValue(null, this);
      setDirty();
    }
    return fLink;
  }

  /**
   * La valeur de l'entrée liée, null s'il n'y en a pas.
   */
  protected IValueSrcContent<?> getLinkedValue() {
    unmarshall();
    if (fLink == null) return null;
    // Null is returned both when there is no link and when the link resolves to no record.
    IRecordStruct<IValueSrcContent<?>> vRec = fLink.getLinked();
    return vRec != null ? vRec.getValue() : null;
  }

  /** Un déplacement emporte le lien de pFrom ; une copie ne l'emporte pas. */
  protected void copyLinkForMove(ValueHistoVersLinkAbstract<?> pFrom, IValue.CopyObjective pObjective) {
    // For any other objective, this value keeps its current link; it is neither cleared nor
    // replaced.
    if (pObjective == IValue.CopyObjective.forMove && pFrom.getLink() != null) {
      // The link is copied with this value as owner, not shared with pFrom.
      fLink = (IValueLink) pFrom.getLink().copy(this, pObjective);
    }
  }

  /** Lit le lien (ou null), la valeur en étant le propriétaire. */
  protected void readLink(StructReader pReader) {
    // While this owner is pushed, the link read here is attached to this value. Push and pop must
    // stay paired.
    pReader.pushOwner(this);
    fLink = pReader.getAsValueOrNull();
    pReader.popOwner();
  }

  @Override
  public void onPersist(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // On removal the value is unmarshalled so fLink is known and gets notified. Otherwise a value
    // not yet read has fLink null and the link is skipped.
    if (pRemovedValue) unmarshall();
    if (fLink != null) fLink.onPersist(pStep, pRecord, pRemovedValue);
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // Same rule as onPersist: the link is notified only if it is already read or unmarshalling is
    // forced.
    if (pForceUnmarshall) unmarshall();
    if (fLink != null) fLink.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    super.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    unmarshall();
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    // The link is visited only when the visitor returns gotoNext for this value. A stopVisiting
    // from the link ends the whole visit.
    if (vResult == IValueVisitor.Result.gotoNext && fLink != null) {
      if (fLink.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
    }
    return vResult.returnResult();
  }
}
