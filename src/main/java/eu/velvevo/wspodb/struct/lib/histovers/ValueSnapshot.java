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
 * Extension d'un snapshot (figé) d'un contenu vivant : numéro de révision, scId et uri du contenu vivant,
 * lien vers le snapshot précédent (cf VersionController.fillAsSnapshot / saveSnapshot).
 * <p>
 * Le lien (cf WspOdbTypes.LINK_OLDER_SNAPSHOT) est null pour le premier snapshot.
 */
public class ValueSnapshot extends ValueHistoVersLinkAbstract<ValueSnapshot> {

  /**
   * Stored as a dynamic-length int (see writeFields).
   */
  protected int fRevision;
  protected String fLiveScId;
  protected String fLiveSrcUri;

  public ValueSnapshot() {
  }

  public ValueSnapshot(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  @Override
  public IStruct<ValueSnapshot> getStruct() {
    return WspOdbTypes.SNAPSHOT;
  }

  @Override
  protected IStructLink<? extends IValueLink> getLinkStruct() {
    return WspOdbTypes.LINK_OLDER_SNAPSHOT;
  }

  public int getRevision() {
    unmarshall();
    return fRevision;
  }

  public void setRevision(int pRevision) {
    unmarshall();
    fRevision = pRevision;
    setDirty();
  }

  /**
   * Le scId du contenu vivant dont c'est le snapshot.
   */
  public String getLiveScId() {
    unmarshall();
    return fLiveScId;
  }

  public void setLiveScId(String pLiveScId) {
    unmarshall();
    fLiveScId = pLiveScId;
    setDirty();
  }

  public String getLiveSrcUri() {
    unmarshall();
    return fLiveSrcUri;
  }

  public void setLiveSrcUri(String pLiveSrcUri) {
    unmarshall();
    fLiveSrcUri = pLiveSrcUri;
    setDirty();
  }

  public IValueLink getOlderSnpLnk() {
    return getLink();
  }

  public IValueLink getOrCreateOlderSnpLnk() {
    return getOrCreateLink();
  }

  /**
   * La valeur du snapshot précédent, null s'il n'y en a pas.
   */
  public IValueSrcContent<?> getLastSnapshot() {
    // Null both when there is no previous snapshot link and when the link resolves to no record.
    return getLinkedValue();
  }

  /**
   * Le lien vers le snapshot précédent n'est emporté que par un déplacement.
   */
  @Override
  protected void copyFields(ValueSnapshot pFrom, IValue.CopyObjective pObjective) {
    // Revision, scId and uri are copied for every objective. The link to the previous snapshot
    // follows only for forMove.
    fRevision = pFrom.getRevision();
    fLiveScId = pFrom.getLiveScId();
    fLiveSrcUri = pFrom.getLiveSrcUri();
    copyLinkForMove(pFrom, pObjective);
  }

  @Override
  protected void readFields(StructReader pReader) {
    // Unlike ValueHistoRoot and ValueSnapshotRoot, the link comes last here. This order must match
    // writeFields exactly.
    fRevision = pReader.getAsIntDynLength();
    fLiveScId = pReader.getAsString();
    fLiveSrcUri = pReader.getAsString();
    // Reads the link with this value pushed as its owner.
    readLink(pReader);
  }

  @Override
  protected void writeFields(IStructWriter pWriter) {
    // Ordre : révision, scId et uri du vivant, lien vers le précédent (ou null).
    pWriter.addAsIntDynLength(getRevision());
    pWriter.addAsString(getLiveScId());
    pWriter.addAsString(getLiveSrcUri());
    // Null when there is no previous snapshot, read back as null by readLink.
    pWriter.addAsValueOrNull(fLink);
  }
}
