/*
 * Holds a workspace's title, description, metadata blob, optional touch stamp and two optional
 * property dictionaries, all loaded lazily: each accessor calls unmarshall() before touching its
 * field. writeToStream and readFromStream must keep the same field order, and the reader accepts
 * older version bytes by skipping the dictionaries those versions lacked. The stamp is created on
 * demand, either by getStamp or by an "updateTouchStamp" event on a dirty value. copyFrom copies
 * content and dictionaries, but carries stamps only for moves.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.manager.blob.IValueBlob;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableLazyAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueStamp;
import eu.velvevo.wspodb.struct.lib.synch.ValueStamp;
import eu.velvevo.wspodb.wsp.ISnapshotController;

public class ValueWsp extends ValueUpdatableLazyAbstract<ValueWsp> implements IValueInitable {
  /**
   * Version byte written first and compared as a signed byte when read, so 0x80 (-128) < 0x81
   * (-127) < 0x82 (-126).
   */
  protected static final byte VERS_SER_WSP      = (byte)0x82;
  
  protected String            fTitle       = "";
  protected String            fDescription       = "";
  protected IValueBlob        fWspMeta;      // Propriétés lues dans wspProps.xml des projets
  protected IValueStamp       fStamp;
  protected ValueDictionary<IValue<?>> fWspPropsFromWspMeta;
  protected ValueDictionary<IValue<?>> fWspPropsFromUser;

  public ValueWsp() {
  }

  /**
   * Only this constructor and initFromPojo create the metadata blob; the no-argument constructor
   * leaves it to initFromStream.
   */
  public ValueWsp(IValueOwnerAware pOwner) {
    super(pOwner);
    fWspMeta = new ValueBlob(this);
  }

  @Override
  public IStruct<ValueWsp> getStruct() {
    return WspOdbTypes.WSP;
  }

  public String getTitle() {
    unmarshall();
    return fTitle;
  }
  
  public void setTitle(String pTitle) {
    unmarshall();
    fTitle = pTitle;
    setDirty();
  }

  public String getDescription() {
    unmarshall();
    return fDescription;
  }
  
  public void setDescription(String pDesc) {
    unmarshall();
    fDescription = pDesc;
    setDirty();
  }

  public IValueBlob getWspMeta() {
    unmarshall();
    return fWspMeta;
  }
  
  public ValueDictionary<IValue<?>> getWspPropsFromWspMeta() {
    unmarshall();
    return fWspPropsFromWspMeta;
  }

  /**
   * Unlike getWspPropsFromWspMeta, which can return null, this never does; a dictionary it creates
   * is owned by this value.
   */
  public ValueDictionary<IValue<?>> getOrCreateWspPropsFromWspMeta() {
    unmarshall();
    if(fWspPropsFromWspMeta == null) {
      fWspPropsFromWspMeta = new ValueDictionary<>(this);
    }
    return fWspPropsFromWspMeta;
  }

  public ValueDictionary<IValue<?>> getWspPropsFromUser() {
    unmarshall();
    return fWspPropsFromUser;
  }

  public ValueDictionary<IValue<?>> getOrCreateWspPropsFromUser() {
    unmarshall();
    if(fWspPropsFromUser == null) {
      fWspPropsFromUser = new ValueDictionary<>(this);
    }
    return fWspPropsFromUser;
  }

  public IValueStamp getStamp() {
    unmarshall();
    // fStamp n'est pas initialisé si l'objet n'est pas spécialement modifié.
    if(fStamp == null) {
      fStamp = new ValueStamp(this);
    }
    return fStamp;
  }
  
  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // A removed value is unmarshalled first, so that its blob and stamp are loaded before they are
    // notified.
    if(pRemovedValue) { unmarshall(); }
    if(fWspMeta != null) fWspMeta.onPersist(pStep, pRecord, pRemovedValue);
    if(fStamp != null) fStamp.onPersist(pStep, pRecord, pRemovedValue);
    super.onPersist(pStep, pRecord, pRemovedValue);
  }
  
  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    if(pForceUnmarshall) { unmarshall(); }
    // The event name is compared by identity, so callers must pass this same string constant. The
    // stamp is only updated when this value is dirty, with the Long carried in pParams.
    if(pEvent == "updateTouchStamp") {
      if(isDirty()) {
        Long vNewTS = (Long)pParams;
        getStamp().setTouchStamp(vNewTS);
      }
    } else if(fStamp != null) {
      fStamp.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
  }
  
  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    // Only the blob and the stamp are visited as children; the two dictionaries are not.
    unmarshall();
    IValueVisitor.Result vResult  = pVisitor.visitValue(this);
    if(vResult == IValueVisitor.Result.gotoNext) {
      if(fWspMeta != null && fWspMeta.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      if(fStamp != null && fStamp.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
    }
    return vResult.returnResult();
  }

  @SuppressWarnings({ "unchecked" })
  @Override
  public <RET extends IValue<ValueWsp>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    unmarshall();
    ValueWsp vFrom = ((ValueWsp)pFromValue);
    // Requires fWspMeta to exist already; the source blob's content is written into it rather than
    // sharing the instance.
    fWspMeta.writeFrom(vFrom.getWspMeta(), false);
    fTitle = vFrom.fTitle;
    fDescription = vFrom.fDescription;

    // A missing target dictionary gets a new copy owned by this value; an existing one is updated
    // through copyFrom; a null source leaves the target as it is.
    if(vFrom.fWspPropsFromWspMeta != null) {
      if(fWspPropsFromWspMeta == null) {
        fWspPropsFromWspMeta = (ValueDictionary<IValue<?>>)vFrom.fWspPropsFromWspMeta.copy(this, pObjective);
      } else {
        fWspPropsFromWspMeta.copyFrom(vFrom.fWspPropsFromWspMeta, pObjective);
      }
    }
    if(vFrom.fWspPropsFromUser != null) {
      if(fWspPropsFromUser == null) {
        fWspPropsFromUser = (ValueDictionary<IValue<?>>)vFrom.fWspPropsFromUser.copy(this, pObjective);
      } else {
        fWspPropsFromUser.copyFrom(vFrom.fWspPropsFromUser, pObjective);
      }
    }
    // Si l'on est dans le cas d'une version, la date de version ne peut être conservée
    if(pObjective == CopyObjective.forMove && vFrom.fStamp != null) {
      // Les timestamps doivent être conservés.
      if(fStamp == null) {
        fStamp = (IValueStamp)vFrom.fStamp.copy(this, pObjective);
      } else {
        fStamp.copyFrom(vFrom.fStamp, pObjective);
      }
    }
    return (RET)this;
  }

  /**
   * Builds a fresh value of the same struct under the new owner and carries over only the metadata
   * blob; title, description, stamp and dictionaries start empty.
   */
  public ValueWsp copyForVersion(IValueOwnerAware pNewOwner, ISnapshotController.INetSnapshotEngine pNetVersBuilder, Object ... pOptions) {
    ValueWsp vNewWspVal = getStruct().toValue(null, pNewOwner);
    vNewWspVal.fWspMeta.writeFrom(getWspMeta(), false);
    return vNewWspVal;
  }
  
  @Override
  protected void writeToStream(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 16383);
    {
      pWriter.addAsByte(VERS_SER_WSP);
      pWriter.addAsString(getTitle());  // Ne pas utiliser le champ (fTitle) car l'accès passe par la méthode
      pWriter.addAsString(getDescription());
      fWspMeta.writeValue(pWriter);   // Les métadonnées du projet
      // A null stamp is written as a null marker, which readFromStream reads back with
      // getAsValueOrNull.
      pWriter.addAsValueOrNull(fStamp);
      // Empty dictionaries are written as null, so after reading they come back as null and
      // getOrCreate methods rebuild them.
      pWriter.addAsValueOrNull((fWspPropsFromWspMeta != null && !fWspPropsFromWspMeta.isEmpty()) ? fWspPropsFromWspMeta : null);
      pWriter.addAsValueOrNull((fWspPropsFromUser != null && !fWspPropsFromUser.isEmpty()) ? fWspPropsFromUser : null);
    }
    pWriter.endValue(getStruct());
  }
  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    initFromStream(pReader, pLen, pInitFromDb);
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // Only a null pojo is accepted; any other object raises ConversionException.
    if(pPojo != null) {
      throw new ConversionException(pStruct, pPojo);
    }
    fWspMeta = new ValueBlob(this);
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    // The version is read before the owner is pushed, and the fields after it follow the order of
    // writeToStream.
    byte vVers = pReader.getAsByte();
    pReader.pushOwner(this);  // L'accès à fWspMeta peut générer des lectures de flux...
    fTitle = pReader.getAsString();
    fDescription = pReader.getAsString();
    fWspMeta = (IValueBlob)pReader.getAsValue();
    fStamp = (IValueStamp)pReader.getAsValueOrNull();
    // For example, version 0x81 reads the wsp-meta dictionary but not the user one, 0x82 reads
    // both, and 0x80 reads neither, leaving both fields unchanged.
    if(vVers >= (byte)0x81) {
      fWspPropsFromWspMeta = (ValueDictionary<IValue<?>>)pReader.getAsValueOrNull();
    }
    if(vVers >= VERS_SER_WSP) {
      fWspPropsFromUser = (ValueDictionary<IValue<?>>)pReader.getAsValueOrNull();
    }
    pReader.popOwner();
    // Values read from the database start clean; values from any other stream are flagged dirty.
    fDirty = ! pInitFromDb;
  }
}
