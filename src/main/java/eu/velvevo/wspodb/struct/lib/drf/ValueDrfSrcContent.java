/*
 * Holds the state of one source in a draft workspace, without a name or children of its own. A
 * named link to the reference source's value carries the data: its name is the draft axis and its
 * both-side property is the status byte. The value also keeps the last-modification time, the last
 * user, an optional content blob, its own ScId and generic extensions. getContentStatus and
 * setContentStatus map the draft statuses to the generic content statuses. writeValue and
 * initFromStream must keep the same field order. Child operations return empty results or throw,
 * and so does copying.
 */
package eu.velvevo.wspodb.struct.lib.drf;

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

/**
 * Contenu d'une source dans un atelier brouillon (drf). Comme ValueDrvSrcContent, il n'a ni nom ni
 * enfants : il est rattaché à la valeur de la source de référence par le lien {@link WspOdbTypes#LINK_DRF_HASREF},
 * nommé par l'axe du brouillon (le code de l'atelier brouillon), et son statut est un byte posé en propriété
 * sur ce lien.
 */
public class ValueDrfSrcContent extends ValueExtendableAbstract<ValueDrfSrcContent> implements IValueSrcContentId<ValueDrfSrcContent>, IValueInitable {

  /**
   * Statuts du brouillon, de 61 à 64 (les drv utilisent 51 à 54). NONE : la source de référence
   * s'applique ; FILE_OVERRIDEN : fichier du brouillon ; FOLDER_ENFORCED : dossier du brouillon ;
   * ERASED : supprimé dans le brouillon.
   */
  public static final byte DRFCONTENTST_NONE = 61;
  /**
   * Boxed NONE, used by the constructor and returned by getDrfContentStatus when the link has no
   * property.
   */
  protected static final Byte DRFCONTENTST_NONE_OBJ = DRFCONTENTST_NONE;
  public static final byte DRFCONTENTST_FILE_OVERRIDEN = 62;
  public static final byte DRFCONTENTST_FOLDER_ENFORCED = 63;
  public static final byte DRFCONTENTST_ERASED = 64;

  /**
   * First byte written by writeValue; initFromStream skips it without reading its value.
   */
  protected static final byte VERS_SER_DRFSRC = (byte)0x80;

  /**
   * Named link to the reference value: its link name is the axis and its both-side ValueByte is
   * the draft status. accept and onEvent dereference it without a null check.
   */
  protected ValueLinkNamedPropsBsp<?, ValueByte> fSrcRef; // NOT NULL

  protected long fLastModif;
  protected ValueStringCustom fLastUser;
  protected ValueBlob fContent;

  /**
   * This value's own ScId, set by the constructor. getPublicScId does not use it and reads the
   * reference instead.
   */
  protected ValueScId fScId; // NOT NULL

  public ValueDrfSrcContent() {
  }

  /**
   * Le lien vers la référence et le ScId sont obligatoires. Le nom du lien porte l'axe du brouillon.
   */
  public ValueDrfSrcContent(IRecordStruct<? extends IValueSrcContent<?>> pRef, String pAxis, IValueOwnerAware pOwner) {
    super(pOwner);
    // The link must exist before setDrfContentStatus, which stores the status as a property on it.
    fSrcRef = WspOdbTypes.LINK_DRF_HASREF.toValue(pRef, this);
    fSrcRef.setLinkName(pAxis);
    fScId = new ValueScId(this);
    // Writes NONE explicitly, so a new draft value carries a status property from the start.
    setDrfContentStatus(DRFCONTENTST_NONE_OBJ);
  }

  @Override
  public IStruct<ValueDrfSrcContent> getStruct() {
    return WspOdbTypes.DRF_SRC;
  }

  @Override
  public int getContentStatus() {
    // NONE and ERASED both give -1: the draft has no content of its own. Callers such as
    // StatelessSrcNodeDrf test for NONE before using the draft value, so NONE falls back to the
    // reference. Example: a stored status of 63 returns 2.
    switch(getDrfContentStatus()){
      case DRFCONTENTST_NONE: return -1;
      case DRFCONTENTST_FILE_OVERRIDEN: return 1;
      case DRFCONTENTST_FOLDER_ENFORCED: return 2;
      case DRFCONTENTST_ERASED: return -1;
      default: throw new ScException("ContentStatus unknown : "+getDrfContentStatus());
    }
  }

  /**
   * Because -1 means ERASED, -2 is the only way back to NONE. Any other value, such as 0, throws.
   */
  @Override
  public void setContentStatus(int pContentStatus) {
    // -1 : ERASED, 1 : FILE_OVERRIDEN (un fichier créé vide dans le brouillon reste un fichier), 2 : FOLDER_ENFORCED,
    // -2 : retour à NONE.
    if(pContentStatus == -1) setDrfContentStatus(DRFCONTENTST_ERASED);
    else if(pContentStatus == 1) setDrfContentStatus(DRFCONTENTST_FILE_OVERRIDEN);
    else if(pContentStatus == 2) setDrfContentStatus(DRFCONTENTST_FOLDER_ENFORCED);
    else if(pContentStatus == -2) setDrfContentStatus(DRFCONTENTST_NONE);
    else throw new ScException("ContentStatus unknown : "+pContentStatus);
  }

  @Override
  public boolean isPhantomNode() {
    // Never a phantom; the draft node takes phantomness from the reference node.
    return false;
  }

  @Override
  public String getContentName() {
    return null;
  }

  @Override
  public void setContentName(String pContentName) {
    throw new ScException("No ContentName allowed on DrfSrcContent.");
  }

  @Override
  public long getLastModif() {
    return fLastModif;
  }

  @Override
  public void updateLastModif() {
    // If the clock gives the same millisecond as the stored time, it adds one. Example: stored
    // 1000 and now 1000 gives 1001, so two updates in the same millisecond still differ.
    long vNewTime = System.currentTimeMillis();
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
    // A null or empty user clears the field, so writeValue writes null in its place.
    if(pUser==null || pUser.length()==0) fLastUser = null;
    else fLastUser = WspOdbTypes.USER_ACCOUNT.toValue(pUser, this);
    setDirty();
  }

  @Override
  public long getContentSize() {
    // With no blob the size is 0, and getContentType returns null.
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
    // Creates the blob lazily, owned by this value, on first request.
    if(fContent == null) fContent = new ValueBlob(this);
    return fContent;
  }

  @Override
  public IValueSrcContent<?> getChild(String pName) {
   return null;
  }

  @Override
  public IValueSrcContent<?> getOrCreateChild(String pName, IStruct<IValueSrcContent<?>> pStructForCreation) {
    throw new ScException("No children on DrfSrcContent.");
  }

  @Override
  public IValueSrcContent<?> putChild(String pName, IValueSrcContent<?> pChild) {
    throw new ScException("No children on DrfSrcContent.");
  }

  @Override
  public Iterator<IValueSrcContent<?>> getChildrenIterator() {
    // Always empty: the tree of children belongs to the reference. The child mutators throw.
    return Collections.<IValueSrcContent<?>>emptyList().iterator();
  }

  @Override
  public Map<String, IValueLink> getChildrenLinkMap() {
    return Collections.emptyMap();
  }

  @Override
  public long getTreeLastModif() {
    // With no children, the tree's last modification is this value's own.
    return getLastModif();
  }

  @Override
  public IValueSrcContent<?> removeChild(String pName) {
    throw new ScException("No children on DrfSrcContent.");
  }

  @Override
  public boolean deleteChild(String pName) {
    throw new ScException("No children on DrfSrcContent.");
  }

  @Override
  public void resetContent() {
    // Clears the user and truncates the blob but keeps the blob object. Extensions are deleted
    // only when their IResetContentAdapter reports true. The last-modification time, the reference
    // link and the status are left unchanged.
    fLastUser = null;
    if(fContent != null) fContent.truncate();
    for(IValue<?> vExt : getExtensions())  {
      IResetContentAdapter vAdapter = vExt.getAdapted(IResetContentAdapter.class);
      if(vAdapter != null &&  vAdapter.resetContent()) deleteExtension(vExt.getStruct());
    }
    setDirty();
  }

  @Override
  public ValueScId getScId() {
    // Calls unmarshall before returning the field.
    unmarshall();
    return fScId;
  }

  @Override
  public String getPublicScId() {
    unmarshall();
    // L'id public est celui de la source de référence.
    return ((IValueSrcContentId<?>)fSrcRef.getLinked().getValue()).getPublicScId();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <E extends IValue<?>> E getExtension(IStruct<E> pStruct) {
    // The ScId is kept in its own field and written apart from the generic extensions, so it is
    // returned directly instead of being looked up.
    if(pStruct == WspOdbTypes.SCID) return (E)fScId; // Optimisation
    return super.getExtension(pStruct);
  }

  /** @return l'axe du brouillon (code de l'atelier brouillon), nom du lien vers la référence. */
  public String getDrfAxis() {
    return fSrcRef.getLinkName();
  }

  public Byte getDrfContentStatus() {
    // The status is read from the link's both-side property. When the property is absent, the
    // result is NONE (61).
    ValueByte vDrfContentSt = fSrcRef.getBothSideProperties();
    if(vDrfContentSt == null) return DRFCONTENTST_NONE_OBJ;
    return vDrfContentSt.getPojo();
  }

  public void setDrfContentStatus(Byte pStatus) {
    // Replaces the link property with a new ValueByte holding the given status.
    fSrcRef.setBothSideProperties(new ValueByte(pStatus));
  }

  /** @return la valeur de la source de référence. */
  public IValueSrcContent<?> getSrcRef() {
    return (IValueSrcContent<?>)fSrcRef.getLinked().getValue();
  }

  /** @return le lien vers la source de référence. */
  public ValueLinkNamedPropsBsp<?, ValueByte> getSrcRefLink() {
    return fSrcRef;
  }

  //////////// IValue

  @Override
  public void onPersist(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Does nothing unless the value is dirty or is being removed. Otherwise it passes the event to
    // the base class, then to the link, the content and the ScId in that order.
    if(!fDirty  && !pRemovedValue) return;
    super.onPersist(pStep, pRecord, pRemovedValue);
    if(fSrcRef != null) fSrcRef.onPersist(pStep, pRecord, pRemovedValue);
    if(fContent != null) fContent.onPersist(pStep, pRecord, pRemovedValue);
    if(fScId != null) fScId.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public <RET extends IValue<ValueDrfSrcContent>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    // Draft values cannot be copied.
    throw new ScException("copy ValueDrfSrcContent not allowed.");
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    // Visits this value first, then the link, user, content, ScId and extensions. A stopVisiting
    // from any of them stops the whole walk at once.
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if(vResult == IValueVisitor.Result.gotoNext) {
      if(fSrcRef.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      if(fLastUser != null && fLastUser.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      if(fContent != null && fContent.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      if(fScId.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      if(acceptExtandable(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
    }
    return vResult.returnResult();
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // For a touch-stamp event, a stamp given in pParams is stored; otherwise a new one is
    // generated. In both cases the resulting stamp is passed to the extensions, so they all
    // receive the same value.
    if(pEvent == "updateTouchStamp") {
      Long vNewTS = (Long)pParams;
      if(vNewTS != null) getOrCreateExtension(WspOdbTypes.STAMP).setTouchStamp(vNewTS);
      else vNewTS = getOrCreateExtension(WspOdbTypes.STAMP).updateTouchStamp();
      onEventExtandable(pEvent, pForceUnmarshall, pDispatchInSubRecord, vNewTS);
    } else {
      // Other events go to the link, the content, the ScId and the extensions; the last user is
      // not notified.
      fSrcRef.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      if(fContent != null) fContent.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      fScId.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      onEventExtandable(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
  }

  /////////// IValueInitable

  @Override
  public void writeValue(IStructWriter pWriter) {
    // Même ordre que initFromStream : version, référence, lastModif, user, contenu, ScId, extensions.
    pWriter.startValue(getStruct(), IStruct.DYNAMICLENGTH_MAX_FOR_2_BYTES);
    pWriter.addAsByte(VERS_SER_DRFSRC);
    pWriter.addAsValueOrNull(fSrcRef);
    pWriter.addAsLong(fLastModif);
    pWriter.addAsValueOrNull(fLastUser);
    // A blob that does not exist is written as null, so after reloading fContent is null instead
    // of an empty blob.
    pWriter.addAsValueOrNull((fContent==null || !fContent.isExist())?null:fContent);
    fScId.writeValue(pWriter);
    writeExtandable(pWriter);
    pWriter.endValue(getStruct());
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    // The version byte is skipped unchecked. Fields must follow the order used by writeValue:
    // reference link, time, user, content, ScId, extensions. pushOwner makes the values read here
    // owned by this value until popOwner.
    pReader.skipByte(); // vers du context
    pReader.pushOwner(this);
    fSrcRef = (ValueLinkNamedPropsBsp<?, ValueByte>)pReader.getAsValue();
    fLastModif = pReader.getAsLong();
    fLastUser = (ValueStringCustom)pReader.getAsValueOrNull();
    fContent = (ValueBlob)pReader.getAsValueOrNull();
    fScId = (ValueScId)pReader.getAsValue();
    readExtandable(pReader);
    pReader.popOwner();
    // A value read from the database starts clean; any other source marks it dirty so it gets
    // saved.
    fDirty = !pInitFromDb;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // There is no plain-object form for this value, so conversion from one always fails.
    throw new ConversionException(pStruct, pPojo);
  }
}
