/*
 * Holds the synch state of a synch domain root: an optional link to a distant server, a server
 * stamp, an options dictionary and a list of secondary servers that are themselves domain roots.
 * Every public accessor calls unmarshall() before touching a field, so the state read lazily by
 * readFromStream is in place first. writeToStream and readFromStream must keep the same field
 * order. Persist and event calls go to every non-null child, while a visitor only goes down into
 * the secondary servers.
 */
package eu.velvevo.wspodb.struct.lib.synch;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkTiny;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableLazyAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;

/**
 * This value holds the synch infos of a synch domain root.
 */
public class ValueSynchDomainRoot extends ValueUpdatableLazyAbstract<ValueSynchDomainRoot> implements IValueInitable {

  /** Version of serialization of this item. */
  protected static final byte VERS_SER_SYNCHDOMAINROOT = (byte) 0x80;
  /**
   * If an agent task folder is a distant proxy (copy…) it enables to get a link to the server where this agent task
   * folder can be found.
   */
  protected ValueLinkTiny fSynchServer;
  /**
   * All synch options.
   * 
   * TODO passer à des options directement dans le struct
   */
  protected ValueDictionary<IValue<?>> fOptions;
  /** Server stamp of this domain root. */
  protected Long fServerStamp = ValueStamp.MIN_VALUE;

  /** Secondary servers. */
  protected ValueList<ValueSynchDomainRoot> fSecondaryServers;

  @Override
  public IStruct<?> getStruct() {
    return WspOdbTypes.SYNCH_CONTEXTROOT;
  }

  /**
   * Distant server where this root agent task folder is located.
   * 
   * @return the one time distant synch agent task folder or null for primary synch agent task folders.
   */
  public ValueLinkTiny getSynchServer() {
    unmarshall();
    return fSynchServer;
  }

  /**
   * Unboxes the stored Long, which is ValueStamp.MIN_VALUE until it is set or read from the
   * stream.
   */
  public long getServerStamp() {
    unmarshall();
    return fServerStamp;
  }

  /**
   * Unmarshalls before assigning, so the new stamp goes into loaded state, and setDirty marks the
   * value to be written again.
   */
  public void setServerStamp(Long pTouchStamp) {
    unmarshall();
    fServerStamp = pTouchStamp;
    setDirty();
  }

  public ValueDictionary<IValue<?>> getOptions() {
    unmarshall();
    return fOptions;
  }

  /**
   * Lazily creates an empty dictionary owned by this value. Creating it does not call setDirty,
   * and writeToStream writes null while it stays empty.
   */
  public ValueDictionary<IValue<?>> getOrCreateOptions() {
    unmarshall();
    if (fOptions == null) {
      fOptions = new ValueDictionary<IValue<?>>(this);
    }
    return fOptions;
  }

  public ValueList<ValueSynchDomainRoot> getSecondaryServer() {
    unmarshall();
    return fSecondaryServers;
  }

  /**
   * Same lazy creation as the options. An empty list is also written as null, so after a round
   * trip getSecondaryServer() returns null again.
   */
  public ValueList<ValueSynchDomainRoot> getOrCreateSecondaryServer() {
    unmarshall();
    if (fSecondaryServers == null) {
      fSecondaryServers = new ValueList<ValueSynchDomainRoot>(this);
    }
    return fSecondaryServers;
  }

  /**
   * Visits this value first and goes down only when the result is gotoNext. Only the secondary
   * servers are walked; the synch server link and the options are not. A stopVisiting from the
   * list ends the whole walk at once.
   */
  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    unmarshall();
    IValueVisitor.Result vResult = pVisitor.visitValue(this).returnResult();
    if (vResult == IValueVisitor.Result.gotoNext) {
      if (fSecondaryServers != null && fSecondaryServers.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
    }
    return vResult.returnResult();
  }

  /**
   * A removed value is unmarshalled first, so children held only in the stream are loaded and get
   * the removal event. Each child is notified before super.onPersist.
   */
  @Override
  public void onPersist(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    if (pRemovedValue) unmarshall();
    if (fSynchServer != null) fSynchServer.onPersist(pStep, pRecord, pRemovedValue);
    if (fOptions != null) fOptions.onPersist(pStep, pRecord, pRemovedValue);
    if (fSecondaryServers != null) fSecondaryServers.onPersist(pStep, pRecord, pRemovedValue);
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  /**
   * Does not call unmarshall, unlike onPersist, so only children already held in the fields get
   * the event.
   */
  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // fSynchServer may be null, like the other children.
    if (fSynchServer != null) fSynchServer.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    if (fOptions != null) fOptions.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    if (fSecondaryServers != null) fSecondaryServers.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    super.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }

  /**
   * Only the forMove objective copies anything; any other objective returns this unchanged. The
   * options and the secondary servers are copied only when the source has them; otherwise this
   * value keeps its own.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <RET extends IValue<ValueSynchDomainRoot>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    if (pObjective == IValue.CopyObjective.forMove) {
      unmarshall();
      ValueSynchDomainRoot vFrom = (ValueSynchDomainRoot) pFromValue;
      this.fSynchServer = (ValueLinkTiny) vFrom.getSynchServer().copy(this, pObjective);
      this.fServerStamp = vFrom.getServerStamp();
      if (vFrom.fOptions != null) this.fOptions = (ValueDictionary) vFrom.fOptions.copy(this, pObjective);
      if (vFrom.fSecondaryServers != null) this.fSecondaryServers = (ValueList) vFrom.fSecondaryServers.copy(this, pObjective);
      this.setDirty();
    }
    return (RET) this;
  }

  // ------------------------------------------------------------------------------------------
  // Implémentation - IValueInitable
  // ------------------------------------------------------------------------------------------

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // Only a null pojo is accepted; any other object raises a ConversionException. A fresh synch
    // server link owned by this value is then created.
    if (pPojo != null) {
      throw new ConversionException(pStruct, pPojo);
    }
    fSynchServer = WspOdbTypes.LINK_HASSYNCHSERVER.toValue(null, this);

  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    super.initFromStream(pReader, pLen, pInitFromDb);
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    // Skips the version byte that writeToStream writes as VERS_SER_SYNCHDOMAINROOT.
    pReader.skipByte(); // TODO gérer les versions de persistances...

    // Reads link, stamp, options and then secondary servers, the same order writeToStream uses;
    // changing one side alone corrupts the stored records.
    fSynchServer = (ValueLinkTiny) pReader.getAsValue();
    fServerStamp = pReader.getAsLong();
    fOptions = (ValueDictionary) pReader.getAsValue();
    fSecondaryServers = (ValueList) pReader.getAsValue();
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 16383);
    // The version byte comes first so that readFromStream can skip it before the fields.
    pWriter.addAsByte(VERS_SER_SYNCHDOMAINROOT);
    pWriter.addAsValueOrNull(fSynchServer);
    pWriter.addAsLong(fServerStamp);
    // don't write empty options
    pWriter.addAsValueOrNull(fOptions != null && fOptions.size() > 0 ? fOptions : null);
    // don't write empty sec servers
    pWriter.addAsValueOrNull(fSecondaryServers != null && fSecondaryServers.size() > 0 ? fSecondaryServers : null);
    pWriter.endValue(getStruct());
  }

}
