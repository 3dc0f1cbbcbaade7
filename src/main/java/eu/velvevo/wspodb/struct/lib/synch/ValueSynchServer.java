/*
 * Holds the settings of one synchronization server: a numeric id, a title, a URL, a synch type
 * string and two optional property dictionaries. Each setter marks the value dirty, and the
 * dictionaries are created on demand with this value as their owner. On the create persist event,
 * a zero id is replaced by the next value of the synchServerIdFactory counter. writeValue and
 * initFromStream handle the fields in one fixed order, so a change to one must be mirrored in the
 * other.
 */
package eu.velvevo.wspodb.struct.lib.synch;

import eu.velvevo.orient.manager.counter.CounterMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueTitle;

/**
 * Contenu de synchServer.
 */
public class ValueSynchServer extends ValueUpdatableAbstract<ValueSynchServer> implements IValueTitle, IValueInitable {
  /**
   * Marker byte that writeValue writes first; initFromStream skips it without reading its value.
   */
  protected static final byte VERS_SER_SYNCHSERVER = Byte.MIN_VALUE;

  /**
   * Zero means no id has been assigned yet; onPersist fills it in on create.
   */
  protected int fId;
  protected String fTitle, fUrl, fSynchType;

  /**
   ** Properties spécifiques à la connection.<br>
   */
  protected ValueDictionary<IValue<?>> fConnectionProps;

  /**
   ** Extended properties...<br>
   */
  protected ValueDictionary<IValue<?>> fAdditionalProps;

  /**
   * The strings start empty rather than null, so the getters and writeValue's addAsString calls
   * always get a string; both dictionaries stay null until they are requested.
   */
  public ValueSynchServer() {
    fTitle = "";
    fUrl = "";
    fSynchType = "";
  }

  @Override
  public IStruct<ValueSynchServer> getStruct() {
    return WspOdbTypes.SYNCH_SERVER;
  }

  public int getId() {
    return fId;
  }

  @Override
  public String getTitle() {
    return fTitle;
  }

  public String getUrl() {
    return fUrl;
  }
  
  public String getSynchType() {
    return fSynchType;
  }

  @Override
  public void setTitle(String pTitle) {
    fTitle = pTitle;
    setDirty();
  }

  public void setUrl(String pUrl) {
    fUrl = pUrl;
    setDirty();
  }

  public void setId(int pId) {
    fId = pId;
    setDirty();
  }
  
  public void setSynchType(String pSynchType) {
    fSynchType = pSynchType;
    setDirty();
  }

  public ValueDictionary<IValue<?>> getConnectionProps() {
    return fConnectionProps;
  }

  public ValueDictionary<IValue<?>> getAdditionalProps() {
    return fAdditionalProps;
  }

  /**
   * Creates the dictionary on first use, with this value as its owner; getConnectionProps can
   * still return null before this has been called.
   */
  public ValueDictionary<IValue<?>> getOrCreateConnectionProps() {
    if (fConnectionProps == null) {
      fConnectionProps = new ValueDictionary<IValue<?>>(this);
    }
    return fConnectionProps;
  }

  public ValueDictionary<IValue<?>> getOrCreateAdditionalProps() {
    if (fAdditionalProps == null) {
      fAdditionalProps = new ValueDictionary<IValue<?>>(this);
    }
    return fAdditionalProps;
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Only a record being created with no id draws a new one, so an id set by setId or read from a
    // stream is kept.
    if (fId == 0 && pStep == PersistEvent.onCreate) {
      CounterMgr vCounter = (CounterMgr) pRecord.getDb().getManager("synchServerIdFactory"); //$NON-NLS-1$
      fId = (int) vCounter.nextValue();
    }
    // Nested dictionaries receive the same event before the parent handler runs.
    if (fConnectionProps != null) {
      fConnectionProps.onPersist(pStep, pRecord, pRemovedValue);
    }
    if (fAdditionalProps != null) {
      fAdditionalProps.onPersist(pStep, pRecord, pRemovedValue);
    }
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public <RET extends IValue<ValueSynchServer>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // The source must be a ValueSynchServer or the cast throws; fId is not copied, so the target
    // keeps its own id.
    ValueSynchServer vFrom = (ValueSynchServer) pFromValue;
    fTitle = vFrom.fTitle;
    fUrl = vFrom.fUrl;
    fSynchType = vFrom.fSynchType;
    // An existing dictionary is reused: it is cleared, then filled with copies owned by this
    // value; if the source has none, it is left empty rather than set to null.
    if (fConnectionProps != null) {
      fConnectionProps.clear();
      if (vFrom.fConnectionProps != null) {
        fConnectionProps.putAll(vFrom.fConnectionProps.copy(this, pObjective));
      }
    } else if (vFrom.fConnectionProps != null) {
      fConnectionProps = vFrom.fConnectionProps.copy(this, pObjective);
    }
    if (fAdditionalProps != null) {
      fAdditionalProps.clear();
      if (vFrom.fAdditionalProps != null) {
        fAdditionalProps.putAll(vFrom.fAdditionalProps.copy(this, pObjective));
      }
    } else if (vFrom.fAdditionalProps != null) {
      fAdditionalProps = vFrom.fAdditionalProps.copy(this, pObjective);
    }
    return (RET) this;

  }

  /**
   ** Parcourt les valeurs.<br>
   */
  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    // The value itself is visited first. The dictionaries are visited only when the visitor
    // answers gotoNext, and a stopVisiting from either one ends the walk at once.
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if (vResult == IValueVisitor.Result.gotoNext) {
      if (fConnectionProps != null && fConnectionProps.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      if (fAdditionalProps != null && fAdditionalProps.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
    }
    return vResult.returnResult();
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(this.getStruct(), 0x1FFFFF);
    pWriter.addAsByte(VERS_SER_SYNCHSERVER);
    pWriter.addAsIntDynLength(fId);
    pWriter.addAsString(fTitle);
    pWriter.addAsString(fUrl);
    pWriter.addAsString(fSynchType);
    // An empty dictionary is written as null, the same as an absent one.
    pWriter.addAsValueOrNull(fConnectionProps != null && fConnectionProps.size() > 0 ? fConnectionProps : null);
    pWriter.addAsValueOrNull(fAdditionalProps != null && fAdditionalProps.size() > 0 ? fAdditionalProps : null);
    pWriter.endValue(getStruct());
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    // Reads the fields in exactly the order writeValue writes them, starting by skipping the
    // leading marker byte.
    pReader.skipByte();
    fId = pReader.getAsIntDynLength();
    fTitle = pReader.getAsString();
    fUrl = pReader.getAsString();
    fSynchType = pReader.getAsString();
    fConnectionProps = (ValueDictionary) pReader.getAsValueOrNull();
    fAdditionalProps = (ValueDictionary) pReader.getAsValueOrNull();
    // A value loaded from the database starts clean; one built from any other stream starts dirty.
    fDirty = !pInitFromDb;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // Only a null pojo is accepted, and it leaves the fields unchanged; any other object throws
    // ConversionException.
    if (pPojo != null) throw new ConversionException(pStruct, pPojo);
  }
}
