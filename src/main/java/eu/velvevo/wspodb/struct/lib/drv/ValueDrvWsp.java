/*
 * Holds an ordered list of links to derived content records of other workspaces and turns it into
 * a search path of their axes. State is lazily unmarshalled, so the getter and the setter
 * unmarshall first. writeToStream stores a version byte and the list, with an empty list written
 * as null, and readFromStream reads them back. Visits, events, persistence and copies are
 * forwarded to the list.
 */
package eu.velvevo.wspodb.struct.lib.drv;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableLazyAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueSrcContent;

import java.util.List;

public class ValueDrvWsp extends ValueUpdatableLazyAbstract<ValueDrvWsp>  implements IValueInitable {
  
  protected static final byte VERS_SER_DRVWSP = (byte)0x80;
  
  protected ValueList<IValueLink> fDefaultSrcFindWsps; // Ensemble ordonné de liens vers des Drv (autres WS)
  
  @Override
  public IStruct<ValueDrvWsp> getStruct() {
    return WspOdbTypes.DRV_WSP;
  }
  
  /**
   * Retourne l'ensemble ordonné de liens vers des Drv (autres WS).
   */
  public ValueList<IValueLink> getDefaultSrcFindWsps() {
    unmarshall();
    return fDefaultSrcFindWsps;
  }
  
  /**
   * Retourne l'ensemble ordonné des axes des Drv liés par DefaultSrcFindWsps, ou null si aucun.
   */
  public String[] getDefaultSrcFindPath() {
    // Returns null, not an empty array, for a missing or empty list. For example, links to drvs
    // with axes "a" then "b" yield {"a","b"} in list order.
    String[] vDefaultSrcFindPath = null;
    ValueList<IValueLink> vList = getDefaultSrcFindWsps();
    if(vList != null && vList.size() > 0) {
      vDefaultSrcFindPath = new String[vList.size()];
      for(int i=0; i<vList.size(); i++) {
        IRecordStruct<ValueDrvSrcContent> vWspDrv = vList.get(i).getLinked();
        vDefaultSrcFindPath[i] = vWspDrv.getValue().getDrvAxis();
      }
    }
    return vDefaultSrcFindPath;
  }
  
  /**
   * Initialise l'ensemble ordonné de liens vers des Drv (autres WS).
   */
  public void setDefaultSrcFindWsps(List<IValueSrcContent<?>> pDefaultSrcFindPath) {
    unmarshall();
    // A null argument empties any existing list but keeps the list object.
    if(pDefaultSrcFindPath == null) {
      if(fDefaultSrcFindWsps != null) fDefaultSrcFindWsps.clear();
    } else {
      // A non-null argument reuses or creates the list, then adds one new link per item's main
      // record in the given order, without checking for duplicates.
      if(fDefaultSrcFindWsps == null) fDefaultSrcFindWsps = new ValueList<IValueLink>(this);
      else fDefaultSrcFindWsps.clear();
      for(IValueSrcContent<?> vWspDrv : pDefaultSrcFindPath) { // crée et initialise les liens
        fDefaultSrcFindWsps.add(WspOdbTypes.LINK_DRV_DEFAULTSRC.toValue(vWspDrv.getMainRecord(), fDefaultSrcFindWsps));
      }
    }
  }
  
  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    unmarshall();
    // visit du conteneur;
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    // The list is visited only when the visitor returns gotoNext and the list is present.
    if(vResult == IValueVisitor.Result.gotoNext && fDefaultSrcFindWsps != null) {
      if(fDefaultSrcFindWsps.accept(pVisitor)==IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
    }
    return vResult.returnResult();
  }
  
  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // Without a forced unmarshall, only an already loaded list receives the event.
    if (pForceUnmarshall) unmarshall();
    if(fDefaultSrcFindWsps != null) fDefaultSrcFindWsps.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }
  
  @Override
  public <RET extends IValue<ValueDrvWsp>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    // Assumes the source is a ValueDrvWsp and unmarshalls it before reading its field.
    ValueDrvWsp vFrom = (ValueDrvWsp)pFromValue;
    vFrom.unmarshall();
    // The list is copied with this value as owner, and a null list stays null.
    fDefaultSrcFindWsps = vFrom.fDefaultSrcFindWsps != null ? (ValueList<IValueLink>)vFrom.fDefaultSrcFindWsps.copy(this, pObjective) : null;
    setDirty();
    return (RET)this;
  }
  
  @Override
  public void onPersist(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    super.onPersist(pStep, pRecord, pRemovedValue);
    // On removal, state is loaded first so that the links in the list receive the persist event.
    if(pRemovedValue)unmarshall();
    if(fDefaultSrcFindWsps != null) fDefaultSrcFindWsps.onPersist(pStep, pRecord, pRemovedValue);
  }
  
  /////////// IValueInitable

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 16383);
    pWriter.addAsByte(VERS_SER_DRVWSP);
    // An empty list is written as null, so a reload gives null. getDefaultSrcFindPath treats both
    // the same way.
    if(fDefaultSrcFindWsps != null && !fDefaultSrcFindWsps.isEmpty()) pWriter.addAsValueOrNull(fDefaultSrcFindWsps);
    else pWriter.addAsValueOrNull(null);
    pWriter.endValue(getStruct());
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    // Hands the stream to the base class's lazy initialization.
    super.initFromStream(pReader, pLen, pInitFromDb);
  }
  
  @Override
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    // Field order must mirror writeToStream: version byte, then the list or null.
    pReader.skipByte(); // vers du context
    fDefaultSrcFindWsps = (ValueList<IValueLink>)pReader.getAsValueOrNull();
    // State read from the database starts clean, and state from any other source is marked dirty.
    fDirty = !pInitFromDb;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // A null POJO is accepted and ignored. Any other value throws.
    if(pPojo != null) throw new ConversionException(pStruct, pPojo);
  }
}
