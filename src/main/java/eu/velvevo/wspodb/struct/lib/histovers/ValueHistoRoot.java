package eu.velvevo.wspodb.struct.lib.histovers;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.link.IStructLink;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.wspodb.config.WspOdbTypes;

/**
 * Racine de l'historique d'un contenu vivant : le lien vers l'entrée d'historique la plus récente (les
 * suivantes sont chaînées par WspOdbTypes.LINK_OLDER_HISTO) et le nombre d'entrées ajoutées depuis le
 * dernier nettoyage (cf HistoController).
 * <p>
 * Le lien (esclave, cf LINK_OLDER_HISTO) est null tant qu'il n'y a pas d'entrée.
 */
public class ValueHistoRoot extends ValueHistoVersLinkAbstract<ValueHistoRoot> {

  protected int fCountEntries;

  public ValueHistoRoot() {
  }

  public ValueHistoRoot(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  @Override
  public IStruct<ValueHistoRoot> getStruct() {
    return WspOdbTypes.HISTO_ROOT;
  }

  @Override
  protected IStructLink<? extends IValueLink> getLinkStruct() {
    return WspOdbTypes.LINK_OLDER_HISTO;
  }

  /**
   * Null until getOrCreateOlderEntry is called or a link is read from the stream.
   */
  public IValueLink getOlderEntry() {
    return getLink();
  }

  public IValueLink getOrCreateOlderEntry() {
    return getOrCreateLink();
  }

  public int getCountEntries() {
    unmarshall();
    return fCountEntries;
  }

  public void setCountEntries(int pCountEntries) {
    unmarshall();
    fCountEntries = pCountEntries;
    setDirty();
  }

  public void incrementCountEntries() {
    unmarshall();
    // There is no bound check: past Integer.MAX_VALUE the counter wraps to a negative value.
    fCountEntries++;
    setDirty();
  }

  /**
   * Seul un déplacement emporte le lien vers l'historique ; une duplication ne copie que le compteur.
   */
  @Override
  protected void copyFields(ValueHistoRoot pFrom, IValue.CopyObjective pObjective) {
    // The counter is copied whatever the objective. The link follows only for forMove; otherwise
    // this value keeps its own link.
    fCountEntries = pFrom.getCountEntries();
    copyLinkForMove(pFrom, pObjective);
  }

  @Override
  protected void readFields(StructReader pReader) {
    // Link first, then the count as a dynamic-length int, the same order as writeFields.
    readLink(pReader);
    fCountEntries = pReader.getAsIntDynLength();
  }

  @Override
  protected void writeFields(IStructWriter pWriter) {
    // Ordre : lien vers l'entrée la plus récente (ou null), nombre d'entrées.
    pWriter.addAsValueOrNull(fLink);
    // Written after the link; readFields reads it back with getAsIntDynLength.
    pWriter.addAsIntDynLength(fCountEntries);
  }
}
