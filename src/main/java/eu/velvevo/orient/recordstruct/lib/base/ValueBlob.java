/*
 * Stores a record value that points to a blob kept by the database's "blobManager". The value
 * holds the blob path, its digest and a content type, and loads them lazily from the record
 * stream. The writeFrom methods, copyFrom and the stream from asOutputStream store content through
 * a blob builder (or reuse another ValueBlob's path), and the resulting path and digest go through
 * setNewPath, which marks the value dirty. At persist, onPersist compares the current path with
 * the path last read or persisted and adjusts the manager's reference counts. The check and
 * rebuild tools reach the same counting through getAdapted.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.manager.blob.IBlobBuilder;
import eu.velvevo.orient.manager.blob.IBlobDbMgr;
import eu.velvevo.orient.manager.blob.IValueBlob;
import eu.velvevo.orient.manager.blob.impl.BlobDbMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableLazyAbstract;
import eu.velvevo.orient.tools.check.CheckDb;
import eu.velvevo.orient.tools.check.ICheckValueAdapter;
import eu.velvevo.orient.tools.rebuild.IRebuildValueAdapter;
import eu.velvevo.orient.tools.rebuild.Rebuild;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * IValue de type blob
 */
public class ValueBlob extends ValueUpdatableLazyAbstract<IValueBlob> implements IValueBlob, ICheckValueAdapter, IRebuildValueAdapter {
  /**
   * Treats a null blob and a blob without a path alike: two such blobs are equal, one absent and
   * one present are not, and two present blobs are compared by digest, not by path.
   */
  public static boolean isBlobsEquals(IValueBlob pB1, IValueBlob pB2) {
    if (pB1 == null || !pB1.isExist()) {
      if (pB2 == null || !pB2.isExist()) return true;
      // Reached only when pB2 exists, so this yields false.
      return !pB2.isExist();
    } else if (pB2 == null || !pB2.isExist())
      return !pB1.isExist();
    else
      return Arrays.equals(pB1.getDigest(), pB2.getDigest());
  }



  /**
   * Null means no blob; readFromStream also maps an empty stored string to null.
   */
  protected String fPath;
  protected byte[] fDigest;
  /**
   * Path and digest counted by the blob manager: set when the value is read from the database and
   * at each persist, and used by onPersist to know which blob to release.
   */
  protected String fOriginalPath;
  protected byte[] fOriginalDigest;
  protected String fContentType;

  public ValueBlob(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  protected ValueBlob(StructReader pBuffer, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pBuffer, pPosition, pLen, pOwner);
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // Lets the check and rebuild tools call checkValue and rebuildValue on this value.
    if (pInterface == ICheckValueAdapter.class) return (T) this;
    if (pInterface == IRebuildValueAdapter.class) return (T) this;
    return super.getAdapted(pInterface);
  }

  @Override
  public IStruct getStruct() {
    return TypesBase.BLOB;
  }

  // Public methods -----------------------------------------------------------

  @Override
  public InputStream getInputStream(boolean pCloseWhenInputStreamIsClosed) throws Exception {
    try {
      // Unmarshalls first so fPath holds the stored path; returns null when there is no blob.
      unmarshall();
      return fPath != null ? getBlobDbManager().getInputStream(fPath) : null;
    } catch (Exception e) {
      throw e;
    }
  }

  @Override
  public long getLength() {
    unmarshall();
    // Zero when there is no blob; otherwise the length comes from the blob manager.
    return fPath != null ? (int) getBlobDbManager().getLength(fPath) : 0;
  }

  @Override
  public String getContentType() {
    return fContentType;
  }

  @Override
  public void closeStream() {
  }

  @Override
  public IBlob transformAsBlob() throws Exception {
    return this;
  }

  @Override
  public void writeIn(OutputStream pStream) throws Exception {
    StreamUtils.write(getInputStream(false), pStream);
  }

  @Override
  public void setContentType(String pContentType) {
    // Loads the stored fields before assigning, because readFromStream also sets fContentType.
    unmarshall();
    fContentType = pContentType;
    setDirty();
  }

  @Override
  public void truncate() {
    // The old blob's reference is released only at the next persist, through onPersist.
    setNewPath(null, null);
  }

  @Override
  public boolean isExist() {
    unmarshall();
    return fPath != null;
  }

  @Override
  public String getTimestamp() {
    unmarshall();
    return fPath;
  }

  public String getPath() {
    unmarshall();
    return fPath;
  }

  @Override
  public byte[] getDigest() {
    unmarshall();
    return fDigest;
  }

  @Override
  public File getFile() {
    unmarshall();
    if (fPath == null) return null;
    // Needs the concrete BlobDbMgr, as getFile is called on that class.
    return ((BlobDbMgr) getBlobDbManager()).getFile(fPath);
  }

  @Override
  public void writeFrom(InputStream pInput, boolean pConcat, boolean pCloseInputAtEnd) throws IOException {
    // Only the replace-and-close form is supported; the other combinations throw.
    if (!pCloseInputAtEnd) // not closing isn't implemented
      throw new ScException("Not close input not implemented");
    if (pConcat) // concat isn't implemented
      throw new ScException("Concat write not implemented");
    writeFrom(pInput);
  }

  /**
   * Streams the input into a new blob, closes the builder's stream so its path and digest are
   * known, then records them; any failure is rethrown wrapped in a TunneledException.
   */
  public void writeFrom(InputStream pInput) {
    try {
      IBlobBuilder vBlobBuilder = getBlobDbManager().newBlob();
      StreamUtils.write(pInput, vBlobBuilder.getOutputStream());
      vBlobBuilder.getOutputStream().close();
      setNewPath(vBlobBuilder.getBlobPath(), vBlobBuilder.getBlobDigest());
    } catch (Exception e) {
      throw new TunneledException(e);
    }
  }

  @Override
  public void writeFrom(IBlob pBlob, boolean pConcat) {
    if (pConcat) // concat isn't implemented
      throw new ScException("Concat write not implemented");
    // Another ValueBlob shares the same stored blob by path, so no bytes are copied; its reference
    // count rises at the next persist.
    if (pBlob instanceof ValueBlob) {
      ValueBlob vOther = (ValueBlob) pBlob;
      setNewPath(vOther.getPath(), vOther.getDigest());
    } else
      try {
        writeFrom(pBlob.getInputStream(false));
      } catch (Exception e) {
        throw new TunneledException(e);
      }
    fContentType = pBlob.getContentType();
  }

  @Override
  public OutputStream asOutputStream(boolean pConcat, boolean pEnsureBuffered) {
    if (pConcat) //right now, concat should be false
      throw new ScException("Concat blob not implemented!");
    try {
      IBlobBuilder vBlobBuilder = getBlobDbManager().newBlob();
      if (pEnsureBuffered)
        return new BufferedOutputStream(vBlobBuilder.getOutputStream()) {
          @Override
          public void close() throws IOException {
            super.close();
            setNewPath(vBlobBuilder.getBlobPath(), vBlobBuilder.getBlobDigest());
          }
        };
      else
        return new FilterOutputStream(vBlobBuilder.getOutputStream()) {
          @Override
          public void write(byte[] pB) throws IOException {
            out.write(pB);
          }

          @Override
          public void write(byte[] pB, int pOff, int pLen) throws IOException {
            out.write(pB, pOff, pLen);
          }

          @Override
          public void close() throws IOException {
            // Closing first flushes the data into the builder, so path and digest are final before
            // they are recorded.
            super.close();
            setNewPath(vBlobBuilder.getBlobPath(), vBlobBuilder.getBlobDigest());
          }
        };
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }

  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<IValueBlob>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    // The source must be a ValueBlob; the blob is shared by path, not copied.
    ValueBlob vFrom = (ValueBlob) pFromValue;
    setNewPath(vFrom.getPath(), vFrom.getDigest());
    fContentType = vFrom.fContentType;
    return (RET) this;
  }

  /**
   * permet d'incrémenter ou de décrémenter le nombre de référence sur le blob store
   */
  @Override
  public void onPersist(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Nothing to do unless the value changed or its record entry is being removed.
    if (!pRemovedValue && !fDirty) return;
    if (fDirty) fDirty = false;

    if (pRemovedValue) { // delete, decr
      unmarshall();
      IBlobDbMgr vBlobMgr = (IBlobDbMgr) getDb().getManager("blobManager"); // Objective : réduire le nombre de référence sur ce blob
      // Only the persisted path is released; a path set but never persisted was never counted.
      if (fOriginalPath != null) vBlobMgr.decrementRef(fOriginalPath, fOriginalDigest);
      fOriginalPath = null;
      fOriginalDigest = null;
    } else { // inc ref changed
      IBlobDbMgr vBlobMgr = (IBlobDbMgr) getDb().getManager("blobManager"); // Objective : réduire le nombre de référence sur le blob d'origine si il à changé

      // Reference comparison works because setNewPath keeps the existing String when the new path
      // is equal. Example: original "a", new blob "b": "a" is decremented, "b" incremented, and
      // "b" becomes the original.
      if (fOriginalPath != null && fOriginalPath != fPath) // décrémenter le blob d'origine si il y en avait un
        vBlobMgr.decrementRef(fOriginalPath, fOriginalDigest);
      if (fPath != null && fOriginalPath != fPath) // incrémenter le blob courants si il est non null et à changé
        vBlobMgr.incrementRef(fPath, fDigest);
      fOriginalPath = fPath;
      fOriginalDigest = fDigest;
    }
  }

  /**
   * Ignores a same path (by equals) or two nulls, so the value stays clean and keeps its String.
   */
  protected void setNewPath(String pPath, byte[] pDigest) {
    unmarshall();
    if (fPath == null && pPath == null) return;
    if (fPath != null && pPath != null && fPath.equals(pPath)) return;
    fPath = pPath;
    fDigest = pDigest;
    setDirty();
  }

  protected IBlobDbMgr getBlobDbManager() {
    try {
      return (IBlobDbMgr) fOwner.getDb().getManager("blobManager");
    } catch (RuntimeException e) {
      // Logs and rethrows when the owner has no database.
      LogMgr.addMessage(e, "This value is not attached to a record with a binded database.");
      throw e;
    }
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    fPath = pReader.getAsString();
    if (fPath.length() == 0) fPath = null;
    fDigest = pReader.getAsByteArray();
    fContentType = pReader.getAsString();
    // Only values read from the database take the stored path as already counted; others keep
    // their original so the next persist increments it.
    if (pInitFromDb) {
      fOriginalPath = fPath;
      fOriginalDigest = fDigest;
    }
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    // Writes path, digest and content type in the order readFromStream reads them.
    pWriter.startValue(getStruct(), 0);
    pWriter.addAsString(getPath());
    pWriter.addAsByteArray(getDigest());
    pWriter.addAsString(fContentType);
    pWriter.endValue(getStruct());
  }

  @Override
  public void checkValue(CheckDb pCheckProcess, IValue<?> pValue, StringBuilder pResults) {
    // During the checkValues stage, reports this value's reference to the manager's check.
    if (pCheckProcess.getCurrentStage() == CheckDb.ECheckStage.checkValues && isExist()) ((BlobDbMgr) getBlobDbManager()).checkIncrementRef(pCheckProcess, getPath(), getDigest());
  }

  @Override
  public void rebuildValue(Rebuild pRebuildProcess, IValue<?> pValue) {
    // During the rebuildValues stage, counts one reference per existing blob value so counts are
    // rebuilt from the values.
    if (pRebuildProcess.getCurrentStage() == Rebuild.RebuildStage.rebuildValues && isExist()) getBlobDbManager().incrementRef(getPath(), getDigest());
  }
}
