package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueSrcContentStampable;
import eu.velvevo.wspodb.struct.lib.prx.ValueProxy;
import eu.velvevo.wspodb.struct.lib.synch.ValueStamp;

/**
 * Source content value carrying a SCID plus two optional touch stamps; the stamps stay null until
 * first needed and are written as null when absent.
 */
public class ValueSrcContentId extends ValueSrcContentAbstract<ValueSrcContentId> implements IValueSrcContentStampable<ValueSrcContentId> {
  /**
   * Single version byte written first in the stream; initFromStream skips it without checking, so
   * changing the field layout needs a reader that looks at it.
   */
  protected static final byte VERS_SER_SRCCONTENTID = Byte.MIN_VALUE;
  
  /**
   * Attention, si le SCID est prêté (#proxy), il n'est pas exposé publiquement.
   * Si l'on cherche à l'obtenir, c'est que l'on a une bonne raison : 
   * le bon fonctionnement de l'application repose sur la fiabilité de ce SCID... 
   */
  protected ValueScId       fScId;
  protected ValueStamp      fRootStamp;
  protected ValueStamp      fContentStamp;

  public ValueSrcContentId() {
  }

  public ValueSrcContentId(String pContentName, IValueOwnerAware pOwner) {
    super(pContentName, pOwner);
    // Only this constructor and initFromPojo create a SCID; the no-arg constructor relies on
    // initFromStream to set it.
    this.fScId = new ValueScId(this);
  }

  @Override
  public IStruct<ValueSrcContentId> getStruct() {
    return WspOdbTypes.SRC_CONTENT_ID;
  }

  @Override
  public ValueScId getScId() {
    unmarshall();
    return fScId;
  }
  
  @Override
  public String getPublicScId() {
    final ValueProxy vProxy = getExtension(WspOdbTypes.PROXY);
    // When a proxy extension is present its public SCID wins and the local one is never exposed;
    // otherwise the local SCID is returned only if it already exists.
    return vProxy != null ? vProxy.getPublicScId() : fScId.getScIdIfExist();
  }

  /**
   * Il n'est peut-être pas utilisé, créer un objet non persisté chargé de gérer le rootTouchStamp.
   */
  @Override
  public ValueStamp getRootStamp() {
    unmarshall();
    // Created lazily and owned by this value, so a value never touched serializes a null stamp.
    if(fRootStamp == null) {
      fRootStamp = new ValueStamp(this);
    }
    return fRootStamp;
  }

  /**
   * Il n'est peut-être pas utilisé, créer un objet non persisté chargé de gérer le contentTouchStamp.
   */
  @Override
  public ValueStamp getContentStamp() {
    unmarshall();
    if(fContentStamp == null) {
      fContentStamp = new ValueStamp(this);
    }
    return fContentStamp;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <E extends IValue<?>> E getExtension(IStruct<E> pStruct) {
    // The SCID is held in a field rather than the extension list, so it is answered here before
    // delegating.
    if(pStruct == WspOdbTypes.SCID) {
      return (E)fScId;
    } 
    return super.getExtension(pStruct);
  }
  
  /**
   * Pour que les listings fonctionnent correctement, 
   * La copie dans une autre hiérarchie consiste à conserver l'identifiant scDcd.
   * Par contre, on n'affecte pas l'identifiant lors des versions par soucis du partage.
   * Il n'y a pas à copier les extentions, il y a a priori peu de chance que l'on soit dans ce cas au niveau des composants.
   */
  @Override
  @SuppressWarnings("unchecked")
  public  <RET extends IValue<ValueSrcContentId>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    super.copyFrom(pFromValue, pObjective);
    // The identifier and stamps are carried over only for a move; any other objective keeps this
    // value's own SCID and leaves stamps untouched.
    if(pObjective == CopyObjective.forMove) {
      /** Copier l'identifiant afin d'éviter que les listings renvoient des id differents.
       * Dans l'interface, l'identifiant est indépendant de l'endroit où il est affiché. 
       */
      ValueSrcContentId vFrom = (ValueSrcContentId)pFromValue;
      String vFromId = vFrom.fScId.getScIdIfExist();
      // A source without an assigned SCID leaves the target's identifier as it was.
      if(vFromId != null) {
        fScId.setScId(vFromId);
      }
      if(pObjective == CopyObjective.forMove) {
        if(vFrom.fRootStamp != null) {
          // Reuse an existing target stamp instead of replacing it, so objects already referencing
          // it stay valid.
          if(fRootStamp == null) {
            fRootStamp = (ValueStamp)vFrom.fRootStamp.copy(this, pObjective);
          } else {
            fRootStamp.copyFrom(vFrom.fRootStamp, pObjective);
          }
        }
        if(vFrom.fContentStamp != null) {
          if(fContentStamp == null) {
            fContentStamp = (ValueStamp)vFrom.fContentStamp.copy(this, pObjective);
          } else {
            fContentStamp.copyFrom(vFrom.fContentStamp, pObjective);
          }
        }
      }
    }
    return (RET)this;
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Children are notified before the parent's own persistence handling.
    fScId.onPersist(pStep, pRecord, pRemovedValue);
    if(fRootStamp != null) {
      fRootStamp.onPersist(pStep, pRecord, pRemovedValue);
    }
    if(fContentStamp != null) {
      fContentStamp.onPersist(pStep, pRecord, pRemovedValue);
    }
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if(vResult == IValueVisitor.Result.gotoNext) {
      if(acceptSrcContent(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      if(fScId.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      if(fRootStamp != null && fRootStamp.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      if(fContentStamp != null && fContentStamp.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      if(acceptExtandable(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
    }
    return vResult.returnResult();
  }
  
  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // Si l'update du TS se propage au-dela de ce ValueSrcContentId, il faut propager au-delà. 
    // On renvoie donc un TS non null. 
    if(pForceUnmarshall) {
      unmarshall();
    }
    // Compared by reference, so only callers passing this same interned literal reach this branch.
    if(pEvent == "updateTouchStamp") {
      Long vNewTS = (Long)pParams;
      if(fRootStamp == null) {
        fRootStamp = new ValueStamp(this);
      }      
      // A given timestamp is applied as is; a null one makes the root stamp compute a new value,
      // which is then passed on so content and extensions share the same timestamp.
      if(vNewTS != null) {
        // Le stamp contextuel est déjà déterminé, utiliser celui-ci.
        fRootStamp.setTouchStamp(vNewTS);
      } else {
        // Le stamp contextuel n'est pas déterminé, l'anticiper à l'aide du timestamp du root 
        vNewTS = fRootStamp.updateTouchStamp();
      }
      // The content stamp moves only when the content itself changed, so a root-only touch leaves
      // it alone.
      if(fContent != null && fContent.isDirty()) { 
        if(fContentStamp == null) {
          fContentStamp = new ValueStamp(this);
        }
        fContentStamp.setTouchStamp(vNewTS);
      }
      onEventExtandable(pEvent, pForceUnmarshall, pDispatchInSubRecord, vNewTS);
    } else {
      if(fScId != null) {
        fScId.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      }
      if(fRootStamp != null) {
        fRootStamp.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      }
      if(fContentStamp != null) {
        fContentStamp.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      }
      onEventSrcContent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      onEventExtandable(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // Field order below must match initFromStream exactly: version, source content, SCID, root
    // stamp, content stamp, extensions.
    pWriter.startValue(getStruct(), 16383);
    {  
      pWriter.addAsByte( VERS_SER_SRCCONTENTID );
      writeSrcContent(pWriter);
      fScId.writeValue(pWriter);
      pWriter.info("RootStamp");
      pWriter.addAsValueOrNull(fRootStamp);
      pWriter.info("ContentStamp");
      pWriter.addAsValueOrNull(fContentStamp);
      writeExtandable(pWriter);
    }
    pWriter.endValue(getStruct());
  }
  
  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    // On commence par lire les propriétés du conteneur, cela permet de résoudre le problème classique
    // où l'id associé à la valeur est défini à la fin du flux. 
    pReader.pushOwner(this);
    pReader.skipByte(); // On ne tient pas compte de la version...
    readSrcContent(pReader);
    fScId = (ValueScId)pReader.getAsValue();
    fRootStamp = (ValueStamp)pReader.getAsValueOrNull();
    fContentStamp = (ValueStamp)pReader.getAsValueOrNull();
    readExtandable(pReader);
    pReader.popOwner();
    // Values built from the database start clean; any other source marks them dirty so they get
    // written.
    fDirty = ! pInitFromDb;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    super.initFromPojo(pStruct, pPojo);
    this.fScId = new ValueScId(this);
  }
}
