/*
 * Models a derived source-content node that has no children and is tied to a master content record
 * by a named link. The link name is the axis, and the link's both-side byte property holds the
 * derived status. The status bytes 51 to 54 are mapped to and from the generic content status
 * codes -1, 1, 2 and -2 used by the IValueSrcContent contract. Its own fields are the last
 * modification, the user, a content blob, an id, done-by/date and two done blobs. writeValue
 * serializes them in a fixed order and initFromStream reads them back in that same order, and
 * persist, visit and event calls are forwarded to them. Child operations either return empty
 * results or throw.
 */
package eu.velvevo.wspodb.struct.lib.drv;

import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueLinkNamedPropsBsp;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueByte;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueStringCustom;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueExtendableAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IResetContentAdapter;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.ValueScId;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class ValueDrvSrcContent extends ValueExtendableAbstract<ValueDrvSrcContent> implements IValueSrcContentId<ValueDrvSrcContent>, IValueInitable {
  
  /**
   * Status codes stored as the byte property on the master link. NONE is the normal state, and it
   * is also what getDrvContentStatus reports when the link carries no property.
   */
  public static final byte DRVCONTENTST_NONE = 51;
  protected static final Byte DRVCONTENTST_NONE_OBJ = DRVCONTENTST_NONE;
  public static final byte DRVCONTENTST_FILE_OVERRIDEN = 52;
  public static final byte DRVCONTENTST_FOLDER_ENFORCED = 53;
  public static final byte DRVCONTENTST_ERASED = 54;
  
  /**
   * Version byte written first by writeValue. initFromStream skips it without checking its value.
   */
  protected static final byte VERS_SER_DRVSRC = (byte)0x80;
  
  /**
   * Set by the constructor or by initFromStream. getDrvAxis and the status accessors dereference
   * it without a null check.
   */
  protected ValueLinkNamedPropsBsp<?, ValueByte> fSrcMaster; // NOT NULL
  
  protected long fLastModif;
  protected ValueStringCustom fLastUser;
  protected ValueBlob fContent;
  
  protected ValueScId fScId; // NOT NULL
  
  protected String fDrvDoneBy = "";
  protected long fDrvDoneDate;
  protected ValueBlob fDrvDoneDefaultContent;
  protected ValueBlob fDrvDoneContent;
  
  /**
   * Leaves fSrcMaster and fScId null until initFromStream assigns them, so status and axis calls
   * fail before that.
   */
  public ValueDrvSrcContent() {
  }
  
  public ValueDrvSrcContent(IRecordStruct<? extends IValueSrcContent<?>> pMaster, String pAxis, IValueOwnerAware pOwner) {
    super(pOwner);
    // Construction des champs obligatoires
    fSrcMaster = WspOdbTypes.LINK_DRV_HASMASTER.toValue(pMaster, this);
    fSrcMaster.setLinkName(pAxis);
    fScId = new ValueScId(this);
    // Stores an explicit property instead of relying on the null fallback in getDrvContentStatus.
    setDrvContentStatus(DRVCONTENTST_NONE_OBJ); // Statut en régime normal du drv
  }

  
  @Override
  public IStruct<ValueDrvSrcContent> getStruct() {
    return WspOdbTypes.DRV_SRC;
  }
  
  @Override
  public int getContentStatus() {
    // NONE and ERASED both map to -1, so the generic status cannot tell them apart. Any other byte
    // throws.
    switch(getDrvContentStatus()){
      case DRVCONTENTST_NONE: return -1;
      case DRVCONTENTST_FILE_OVERRIDEN: return 1;
      case DRVCONTENTST_FOLDER_ENFORCED: return 2;
      case DRVCONTENTST_ERASED: return -1;
      default: throw new ScException("ContentStatus unknown : "+getDrvContentStatus());
    }
  }

  @Override
  public void setContentStatus(int pContentStatus) {
    // For 1, FILE_OVERRIDEN is stored only when the blob exists. For example, setContentStatus(1)
    // with no content stores 51, and getContentStatus then returns -1, not 1. -1 maps to ERASED,
    // -2 maps to NONE, and any other value throws.
    if(pContentStatus == -1) setDrvContentStatus(DRVCONTENTST_ERASED);
    else if(pContentStatus == 1 ) {
      if(fContent != null && fContent.isExist()) setDrvContentStatus(DRVCONTENTST_FILE_OVERRIDEN);
      else setDrvContentStatus(DRVCONTENTST_NONE);
    }
    else if(pContentStatus == 2) setDrvContentStatus(DRVCONTENTST_FOLDER_ENFORCED);
    else if(pContentStatus == -2) setDrvContentStatus(DRVCONTENTST_NONE);
    else throw new ScException("ContentStatus unknown : "+pContentStatus);
  }

  @Override
  public boolean isPhantomNode() {
    return false;
  }

  @Override
  public String getContentName() {
    return null;
  }

  @Override
  public void setContentName(String pContentName) {
    throw new ScException("No ContentName allowed on DrvSrcContent.");
  }

  @Override
  public long getLastModif() {
    return fLastModif;
  }
  
  @Override
  public void updateLastModif() {
    long vNewTime = System.currentTimeMillis();
    // Keeps successive stamps distinct within one millisecond: with fLastModif 1000 and a clock
    // reading of 1000, 1001 is stored. Only an exactly equal value is bumped.
    if(vNewTime == fLastModif) vNewTime++;
    fLastModif = vNewTime;
    setDirty();
  }
  
  @Override
  public void setLastModif(long pLastModidf) {
    fLastModif = pLastModidf;
    setDirty();
  }
  
  @Override
  public String getLastUser() {
    return fLastUser != null ? fLastUser.getPojo() : null;
  }
  
  @Override
  public void setLastUser(String pUser) {
    // Null and empty users are both stored as null, so getLastUser returns null for either.
    if(pUser==null || pUser.length()==0) fLastUser = null;
    else fLastUser = WspOdbTypes.USER_ACCOUNT.toValue(pUser, this);
    setDirty();
  }
  
  @Override
  public long getContentSize() {
    // A missing blob counts as size 0 and, below, as content type null.
    if(fContent == null) return 0;
    return fContent.getLength();
  }
  
  @Override
  public String getContentType() {
    if(fContent == null) return null;
    return fContent.getContentType();
  }
  
  @Override
  public ValueBlob getContent() {
    return fContent;
  }
  
  @Override
  public ValueBlob getOrCreateContent() {
    // Created on first demand with this value as owner, then reused on later calls.
    if(fContent == null) fContent = new ValueBlob(this);
    return fContent;
  }
  
  
  @Override
  public IValueSrcContent<?> getChild(String pName) {
   // No children are held, so lookups return null and the iterators and maps below are empty,
   // while every mutating child call throws.
   return null;
  }
  
  @Override
  public IValueSrcContent<?> getOrCreateChild(String pName, IStruct<IValueSrcContent<?>> pStructForCreation) {
    throw new ScException("No children on DrvSrcContent.");
  }
  
  @Override
  public IValueSrcContent<?> putChild(String pName, IValueSrcContent<?> pChild) {
    throw new ScException("No children on DrvSrcContent.");
  }
  
  @Override
  public Iterator<IValueSrcContent<?>> getChildrenIterator() {
    return Collections.EMPTY_LIST.iterator();
  }
  
  @Override
  public Map<String, IValueLink> getChildrenLinkMap() {
    return Collections.emptyMap();
  }
  
  @Override
  public long getTreeLastModif() {
    // With no children, the tree's last modification is just this node's own.
    return getLastModif();
  }
  
  @Override
  public IValueSrcContent<?> removeChild(String pName) {
    throw new ScException("No children on DrvSrcContent.");
  }
  
  @Override
  public boolean deleteChild(String pName) {
    throw new ScException("No children on DrvSrcContent.");
  }

  
  @Override
  public void resetContent() {
    // Clears the user and empties the blob while keeping the blob object. The last modification,
    // id and done fields are left untouched.
    fLastUser = null;
    if(fContent != null) fContent.truncate();
    for(IValue<?> vExt : getExtensions())  {
      IResetContentAdapter vAdapter = vExt.getAdapted(IResetContentAdapter.class);
      // An extension is removed only when its adapter exists and its resetContent returns true.
      if(vAdapter != null &&  vAdapter.resetContent()) deleteExtension(vExt.getStruct());
    }
    setDirty();
  }
  

  @Override
  public ValueScId getScId() {
    // Loads the serialized state before returning the field.
    unmarshall();
    return fScId;
  }

  @Override
  public String getPublicScId() {
    unmarshall();
    // The public id is taken from the master's value, not from this node's own fScId.
    return ((IValueSrcContentId)fSrcMaster.getLinked().getValue()).getPublicScId();
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <E extends IValue<?>> E getExtension(IStruct<E> pStruct) {
    // SCID is answered from the field directly, not from the extension lookup.
    if(pStruct == WspOdbTypes.SCID) return (E)fScId; // Optimisation
    return super.getExtension(pStruct);
  }

  public String getDrvAxis() {
    return fSrcMaster.getLinkName();
  }
  
  public Byte getDrvContentStatus() {
    ValueByte vDrvContentSt = fSrcMaster.getBothSideProperties();
    // A link without a property reads as NONE.
    if(vDrvContentSt == null) return DRVCONTENTST_NONE_OBJ;
    return vDrvContentSt.getPojo();
  }
  
  public void setDrvContentStatus(Byte pStatus) {
    // Each call replaces the property with a new ValueByte.
    fSrcMaster.setBothSideProperties(new ValueByte(pStatus));
  }
  
  public String getDrvDoneBy() {
    return fDrvDoneBy;
  }
  
  public void setDrvDoneBy(String pLiveScId) {
    // Stored exactly as given.
    this.fDrvDoneBy = pLiveScId;
    setDirty();
  }
  
  public Long getDrvDoneDate() {
    return fDrvDoneDate;
  }
  
  public void setDrvDoneDate(Long pDrvStatusDate) {
    this.fDrvDoneDate = pDrvStatusDate;
    setDirty();
  }
  
  public void setDrvDoneContent(IBlob pDrvDoneContent, IBlob pDrvDoneDefaultContent) {
    // Both blobs are created on first call and kept afterwards. A null argument empties a blob
    // instead of removing it, so after any call both fields are non-null.
    if(fDrvDoneContent == null) fDrvDoneContent = new ValueBlob(this);
    if(pDrvDoneContent == null)  fDrvDoneContent.truncate();
    else fDrvDoneContent.writeFrom(pDrvDoneContent, false);

    if(fDrvDoneDefaultContent == null) fDrvDoneDefaultContent = new ValueBlob(this);
    if(pDrvDoneDefaultContent == null) fDrvDoneDefaultContent.truncate();
    else fDrvDoneDefaultContent.writeFrom(pDrvDoneDefaultContent, false);
  }
  
  public ValueBlob getDrvDoneContent() {
    return fDrvDoneContent;
  }
  
  public ValueBlob getDrvDoneDefaultContent() {
    return fDrvDoneDefaultContent;
  }
  
  public IValueSrcContentId<?> getMaster() {
    return (IValueSrcContentId<?>)fSrcMaster.getLinked().getValue();
  }
  
  public ValueLinkNamedPropsBsp getMasterLnk() {
    return fSrcMaster;
  }
  
  //////////// IValue
  
  @Override
  public void onPersist(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Skips all forwarding unless the value is dirty or being removed. Otherwise it calls super,
    // then each non-null owned value.
    if(!fDirty  && !pRemovedValue) return;
    super.onPersist(pStep, pRecord, pRemovedValue);
    if(fSrcMaster != null) fSrcMaster.onPersist(pStep, pRecord, pRemovedValue);
    if(fContent != null) fContent.onPersist(pStep, pRecord, pRemovedValue);
    if(fScId != null) fScId.onPersist(pStep, pRecord, pRemovedValue);
    if(fDrvDoneContent != null) fDrvDoneContent.onPersist(pStep, pRecord, pRemovedValue);
    if(fDrvDoneDefaultContent != null) fDrvDoneDefaultContent.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public <RET extends IValue<ValueDrvSrcContent>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    // Copying always throws for this type.
    throw new ScException("copy ValueDrvSrcContent not allowed.");
  }
  
  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    ////// visit du conteneur;
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    // Owned values are visited only when the visitor returns gotoNext. The order is link, user,
    // content, id, default done, done, then extensions, and any stopVisiting ends the walk at
    // once.
    if(vResult == IValueVisitor.Result.gotoNext) {
      if(fSrcMaster.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      if(fLastUser != null && fLastUser.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      if(fContent != null && fContent.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      if(fScId.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      if(fDrvDoneDefaultContent != null && fDrvDoneDefaultContent.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      if(fDrvDoneContent != null && fDrvDoneContent.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      if(acceptExtandable(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
    }
    return vResult.returnResult();
  }
  
  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // The touch-stamp event goes only to the STAMP extension and the extensions, carrying the
    // resolved stamp. Own fields are not notified.
    if(pEvent == "updateTouchStamp") {
      // A null parameter means a fresh stamp is generated and passed on.
      Long vNewTS = (Long)pParams;
      if(vNewTS != null) getOrCreateExtension(WspOdbTypes.STAMP).setTouchStamp(vNewTS); // Assure en snapshot (ne fait pas vNewTS++)
      else vNewTS = getOrCreateExtension(WspOdbTypes.STAMP).updateTouchStamp(); // Assure un nouveau TS si pas d ejà fait
      // dispatch vers toutes les extensions qui vont pouvoir se ralonger en push l'event sur leur sous graphe
      onEventExtandable(pEvent, pForceUnmarshall, pDispatchInSubRecord, vNewTS);
    } else {
      // Every other event is forwarded to each present owned value, then to the extensions.
      fSrcMaster.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      if(fContent != null) fContent.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      fScId.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      if(fDrvDoneDefaultContent != null) fDrvDoneDefaultContent.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      if(fDrvDoneContent != null) fDrvDoneContent.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      // dispatch vers toutes les extensions qui vont pouvoir se ralonger en push l'event sur leur sous graphe
      onEventExtandable(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
  }
  
  /////////// IValueInitable
  
  @Override
  public void writeValue(IStructWriter pWriter) {
    // The write order here must match the read order in initFromStream field for field.
    pWriter.startValue(getStruct(), 16383);
    pWriter.addAsByte(VERS_SER_DRVSRC);
    pWriter.addAsValueOrNull(fSrcMaster);
    pWriter.addAsLong(fLastModif);
    pWriter.addAsValueOrNull(fLastUser);
    // A blob that is absent or does not exist is written as null, so after a reload fContent is
    // null.
    pWriter.addAsValueOrNull((fContent==null || !fContent.isExist())?null:fContent);
    // The id is written inline and read back with getAsValue, which is not the null-tolerant read.
    fScId.writeValue(pWriter);
    
    pWriter.addAsString(fDrvDoneBy);
    pWriter.addAsLong(fDrvDoneDate);
    // These labels sit around the two done blobs. initFromStream reads the blobs without reading
    // any labels.
    pWriter.info("DoneDefaultContent");
    pWriter.addAsValueOrNull(fDrvDoneDefaultContent);
    pWriter.info("DoneContent");
    pWriter.addAsValueOrNull(fDrvDoneContent);
    
    // Extensions come after all fixed fields.
    writeExtandable(pWriter);
    pWriter.endValue(getStruct());
  }
  
  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    pReader.skipByte(); // vers du context
    // Values read between push and pop are owned by this node, extensions included.
    pReader.pushOwner(this);
    fSrcMaster = (ValueLinkNamedPropsBsp)pReader.getAsValue();
    fLastModif = pReader.getAsLong();
    fLastUser = (ValueStringCustom)pReader.getAsValueOrNull();
    fContent = (ValueBlob)pReader.getAsValueOrNull();
    fScId = (ValueScId)pReader.getAsValue();
    
    fDrvDoneBy = pReader.getAsString();
    fDrvDoneDate = pReader.getAsLong();
    fDrvDoneDefaultContent = (ValueBlob)pReader.getAsValueOrNull();
    fDrvDoneContent = (ValueBlob)pReader.getAsValueOrNull();
    
    readExtandable(pReader);
    pReader.popOwner();
    // Freshly read database state is clean, while any other source is marked dirty so it gets
    // persisted.
    fDirty = !pInitFromDb;
  }
  
  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // No POJO form exists, so any input throws.
    throw new ConversionException(pStruct, pPojo);
  }
}
