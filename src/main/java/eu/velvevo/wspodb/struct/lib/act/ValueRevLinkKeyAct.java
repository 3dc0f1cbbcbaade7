/*
 * Builds a reverse Act link key from a record RID and a sorting date. Keys come either from a RID
 * plus a link's ILinkActAdapter, or as date-only bounds built with fixed RID constants. They
 * serialize as the RID (or null) followed by the date as a long, under the struct type
 * WspOdbTypes.REVLINK_KEYACT.
 */
package eu.velvevo.wspodb.struct.lib.act;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueRID;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;

/** Clé d'un lien Act inverse, triée par date de tri puis par RID. */
public class ValueRevLinkKeyAct extends ValueUpdatableAbstract<ValueRevLinkKeyAct> implements IValueInitable, Comparable<ValueRevLinkKeyAct> {
  public static final int PREDEFINED_SERIAL_LENGTH = 19;

  protected ValueRID fRid;
  protected long fSortingDt;

  /**
   * These bounds are paired with a date by createBoundMin and createBoundMax. RID_MAX combines the
   * largest short and long values.
   */
  protected static final ValueRID RID_MIN = new ValueRID(0, 0L);
  protected static final ValueRID RID_MAX = new ValueRID(Short.MAX_VALUE, Long.MAX_VALUE);

  /**
   * Because compareTo checks the date first, createBoundMin(100) sorts after every key dated 99
   * and before every key dated 101, whatever their RIDs. Within date 100, its place depends on how
   * RID_MIN compares.
   */
  public static ValueRevLinkKeyAct createBoundMin(long pTimestamp) {
    ValueRevLinkKeyAct vResult = new ValueRevLinkKeyAct();
    vResult.fSortingDt = pTimestamp;
    vResult.fRid = RID_MIN;
    return vResult;

  }

  /**
   * Counterpart of createBoundMin, using RID_MAX for the upper end of one date.
   */
  public static ValueRevLinkKeyAct createBoundMax(long pTimestamp) {
    ValueRevLinkKeyAct vResult = new ValueRevLinkKeyAct();
    vResult.fSortingDt = pTimestamp;
    vResult.fRid = RID_MAX;
    return vResult;

  }

  /**
   * Leaves both fields unset, with the RID null until initFromStream or copyFrom fills it.
   */
  public ValueRevLinkKeyAct() {
  }

  /**
   * The sorting date is read from the adapter once, at construction, so later date changes on the
   * link are not reflected in this key.
   */
  public ValueRevLinkKeyAct(ORID pRid, ILinkActAdapter pLinkAct, IValueOwnerAware pOwner) {
    super(pOwner);
    this.fRid = new ValueRID(pRid);
    this.fSortingDt = pLinkAct.getActSortingDt();
  }

  @Override
  public IStruct<ValueRevLinkKeyAct> getStruct() {
    return WspOdbTypes.REVLINK_KEYACT;
  }

  public ValueRID getRid() {
    return fRid;
  }

  public long getSortingDt() {
    return fSortingDt;
  }

  /**
   * Visits this key, then visits its RID only if the visitor asked to go on. A stopVisiting
   * returned by the RID ends the walk immediately.
   */
  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if (vResult == IValueVisitor.Result.gotoNext) {
      if (fRid != null && fRid.accept(pVisitor) == IValueVisitor.Result.stopVisiting) {
        return IValueVisitor.Result.stopVisiting;
      }
    }
    return vResult.returnResult();
  }

  /**
   * Copies the RID with this key as its owner, then the date, and marks the key dirty
   * unconditionally.
   */
  @Override
  public <RET extends IValue<ValueRevLinkKeyAct>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    ValueRevLinkKeyAct vFrom = (ValueRevLinkKeyAct) pFromValue;
    fRid = (ValueRID) vFrom.fRid.copy(this, pObjective);
    fSortingDt = vFrom.fSortingDt;
    setDirty();
    return (RET) this;
  }

  /**
   * Writes the RID or null, then the date, which initFromStream reads back in the same order.
   */
  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(this.getStruct(), 0);
    pWriter.addAsValueOrNull(fRid);
    pWriter.addAsLong(fSortingDt);
    pWriter.endValue(this.getStruct());
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    fRid = (ValueRID) pReader.getAsValueOrNull();
    fSortingDt = pReader.getAsLong();
    // A key read from the database starts clean, while one read from any other stream starts
    // dirty.
    fDirty = !pInitFromDb;
  }

  /**
   * Only null converts; any non-null POJO raises ConversionException.
   */
  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    if (pPojo != null) {
      throw new ConversionException(pStruct, pPojo);
    }
  }

  /**
   * The date difference is reduced to its sign. For example, dates 500 and 300 give 200 and so
   * return 1. Equal dates fall back to RID order.
   */
  @Override
  public int compareTo(ValueRevLinkKeyAct pO) {
    long vDiff = this.fSortingDt - pO.fSortingDt;
    if (vDiff != 0) {
      return vDiff > 0 ? 1 : -1;
    }
    return this.fRid.compareTo(pO.fRid);
  }
  
  
}
