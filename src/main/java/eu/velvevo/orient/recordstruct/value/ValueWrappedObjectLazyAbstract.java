package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.orient.recordstruct.IValueLazyLoading;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;

/**
 * Lazy variant: while fReader is not null, the pojo has not been decoded yet and the stored bytes
 * are the reference content.
 */
public abstract class ValueWrappedObjectLazyAbstract<T> extends ValueWrappedObjectAbstract<T> implements IValueLazyLoading<T> {
  /*
   * Reader pointant dans la source initialisé quand le lazy loading provient de la base, à NULL sinon
   */
  protected StructReader fReader;
  /*
   * Position de début dans le reader
   * 
   */
  protected int fPosition;
  /*
   * Taille des données à lire dans le reader
   * 
   */
  protected int fLen;

  protected ValueWrappedObjectLazyAbstract() {
  }

  protected ValueWrappedObjectLazyAbstract(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  protected ValueWrappedObjectLazyAbstract(StructReader pBuffer, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pOwner, false);
    fReader = pBuffer;
    fPosition = pPosition;
    fLen = pLen;
  }

  /*
   * Surcharge de getUnderlying pour forcer le lazy loading et renvoyer le pojo
   * 
   * @see eu.velvevo.orient.recordstruct.value.ValueWrappedObjectAbstract#getUnderlying()
   */
  @Override
  protected T getUnderlying() {
    // Decode any pending bytes first, so that createUnderlying does not build an empty pojo that
    // the stored data would later overwrite.
    unmarshall();
    return super.getUnderlying();
  }

  // IValueLazyLoading

  @Override
  public void unmarshall() {
    if (fReader != null) {
      // The reader is shared, so its cursor is put back after the deferred read.
      int vPos = fReader.getPosition();
      fReader.setPosition(fPosition);
      readFromStream(fReader, fLen);
      fReader.setPosition(vPos);
      fReader = null;
    }
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    if (fReader != null) {
      // Not decoded, hence not modified: the original bytes are written back without going through
      // the pojo.
      pWriter.addAsValue(this, fReader.getUnderlyingBuffer(), fPosition, fLen);
    } else {
      writeToStream(pWriter);
    }
  }

  /**
   * Initialisation de la valeur depuis un flux
   * 
   * @param pReader
   *          Reader pointant à l'endroit du contenu à lire.
   * @param pLen
   *          Longueur à lire pour la valeur depuis le reader
   * @param pInitFromDb
   *          flag précisant si le reader pointe vers les données chargées de la base Orientdb ; si le reader a pour source un document en mémoire il faut passer
   *          à false, sinon on utilise le mode Lazy loading qui va mémoriser le reader pour appeler readFromStream ultérieurement
   */
  protected void initFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    if (pInitFromDb) {
      this.fReader = pReader;
      this.fPosition = pReader.getPosition();
      this.fLen = pLen;
    } else {
      readFromStream(pReader, pLen);
    }
    // Data read from the database starts clean; data coming from an in-memory document counts as a
    // change.
    this.fDirty = !pInitFromDb; // On change l'état si on ne viens pas de la base;
  }

  /** A implémenter en cas d'utilisation d'un mode différé de lecture */
  protected abstract void readFromStream(StructReader pReader, int pLen);

  /** A implémenter en cas d'utilisation d'un mode différé de lecture */
  protected abstract void writeToStream(IStructWriter pWriter);

  @Override
  public String toString() {
    // Forces loading so that the text reflects the stored value rather than "null".
    unmarshall();
    return super.toString();
  }

}
