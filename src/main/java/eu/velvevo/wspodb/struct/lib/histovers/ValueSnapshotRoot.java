package eu.velvevo.wspodb.struct.lib.histovers;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.link.IStructLink;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueSrcContent;

/**
 * Racine des snapshots d'un contenu vivant : le lien vers le dernier snapshot (les précédents sont chaînés
 * par ValueSnapshot.getOlderSnpLnk()) et l'indicateur "le vivant a changé depuis ce snapshot"
 * (cf VersionController.findPreviousSnapshot / saveSnapshot).
 * <p>
 * Le lien (cf WspOdbTypes.LINK_OLDER_SNAPSHOT) est null tant qu'il n'y a pas de snapshot.
 */
public class ValueSnapshotRoot extends ValueHistoVersLinkAbstract<ValueSnapshotRoot> {

  /** true si le contenu vivant a été modifié depuis le dernier snapshot. */
  protected boolean fLiveDirty = true;

  public ValueSnapshotRoot() {
  }

  public ValueSnapshotRoot(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  @Override
  public IStruct<ValueSnapshotRoot> getStruct() {
    return WspOdbTypes.SNAPSHOT_ROOT;
  }

  @Override
  protected IStructLink<? extends IValueLink> getLinkStruct() {
    return WspOdbTypes.LINK_OLDER_SNAPSHOT;
  }

  public IValueLink getLastSnpLnk() {
    return getLink();
  }

  public IValueLink getOrCreateLastSnpLnk() {
    return getOrCreateLink();
  }

  /**
   * La valeur du dernier snapshot, null s'il n'y en a pas.
   */
  public IValueSrcContent<?> getLastSnapshot() {
    return getLinkedValue();
  }

  public boolean isLiveDirty() {
    unmarshall();
    return fLiveDirty;
  }

  public void setLiveDirty(boolean pLiveDirty) {
    unmarshall();
    // Marks dirty only on an actual change, so setting the same value leaves the record
    // unmodified.
    if (fLiveDirty != pLiveDirty) {
      fLiveDirty = pLiveDirty;
      setDirty();
    }
  }

  /**
   * Seul un déplacement emporte le lien vers les snapshots ; une copie repart sans snapshot.
   */
  @Override
  protected void copyFields(ValueSnapshotRoot pFrom, IValue.CopyObjective pObjective) {
    copyLinkForMove(pFrom, pObjective);
    // On a duplicate, fLiveDirty keeps this value's own state: true unless it was set or read
    // otherwise. The copy therefore counts as changed.
    if (pObjective == IValue.CopyObjective.forMove) fLiveDirty = pFrom.isLiveDirty();
  }

  @Override
  protected void readFields(StructReader pReader) {
    readLink(pReader);
    // Link first, then the flag, as in writeFields.
    fLiveDirty = pReader.getAsBoolean();
  }

  @Override
  protected void writeFields(IStructWriter pWriter) {
    // Ordre : lien vers le dernier snapshot (ou null), indicateur liveDirty.
    pWriter.addAsValueOrNull(fLink);
    // Written as is. A fresh value writes true, from the field's initial value.
    pWriter.addAsBoolean(fLiveDirty);
  }
}
