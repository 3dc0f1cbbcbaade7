/*
 * Base for structs whose values can be mirrored in a named index held by the database's managers;
 * nothing happens until setIndex sets a name. onTrigger keeps the index in step while records
 * persist. rebuildValue re-adds entries during a rebuild, and checkValue reports wrong or missing
 * entries. The key is the value's pojo or the value itself, as fIndexPojo says, and every method
 * picks it the same way.
 */
package eu.velvevo.orient.recordstruct.struct;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.index.IIndexMonoDbMgr;
import eu.velvevo.orient.manager.index.IIndexMultiDbMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.tools.check.CheckDb;
import eu.velvevo.orient.tools.check.ICheckValueAdapter;
import eu.velvevo.orient.tools.rebuild.IRebuildValueAdapter;
import eu.velvevo.orient.tools.rebuild.Rebuild;

public abstract class StructIndexableAbstract<T extends IValue> extends StructAbstract<T> implements IRebuildValueAdapter, ICheckValueAdapter {

  protected String fIndexName;
  protected boolean fIndexPojo;

  public StructIndexableAbstract(ExtendedStructId pExtendedId, int pPredefinedLength, String pName) {
    super(pExtendedId, pPredefinedLength, pName);
  }

  public StructIndexableAbstract(int pCoreStructId, int pPredefinedLength, String pName) {
    super(pCoreStructId, pPredefinedLength, pName);
  }

  protected <RET extends StructIndexableAbstract> RET setIndex(String pIndexName, boolean pIndexPojo) {
    fIndexName = pIndexName;
    fIndexPojo = pIndexPojo;
    return (RET) this;
  }

  /**
   * Uses the pojo as the key. The unchecked cast lets calls chain in the caller's subclass type,
   * and a wrong target type fails with ClassCastException at the call site.
   */
  public <RET extends StructIndexableAbstract> RET setIndex(String pIndexName) {
    setIndex(pIndexName, true);
    return (RET) this;
  }

  public void onTrigger(T pValue, IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Called only if this StructIndexable have to describe an index
    if (fIndexName == null) {
      return;
    }

    // This step casts the manager to IIndexMonoDbMgr without checking, so it only fits mono
    // indexes. It is where the additions deferred below are finally put, under the id returned by
    // enforceRid.
    if (pStep == IValue.PersistEvent.onNextStep) {
      IDbManager vIndexMgr = pRecord.getDb().getManager(fIndexName);
      ((IIndexMonoDbMgr) vIndexMgr).put(fIndexPojo ? pValue.getPojo() : pValue, pRecord.getDb().enforceRid(pRecord.getMainRecord()));

    } else if (pRemovedValue) { // IF VALUE REMOVED

      // A new value cannot have been removed.
      if (!isNewValue(pValue)) {
        // A multi index removes only the pair with this record's identity, while a mono index
        // removes the key whatever it points to.
        IDbManager vIndexMgr = pRecord.getDb().getManager(fIndexName);
        if (vIndexMgr instanceof IIndexMonoDbMgr) {
          ((IIndexMonoDbMgr) vIndexMgr).remove(fIndexPojo ? pValue.getPojo() : pValue);
        } else if (vIndexMgr instanceof IIndexMultiDbMgr) {
          ((IIndexMultiDbMgr) vIndexMgr).remove(fIndexPojo ? pValue.getPojo() : pValue, pRecord.getMainRecord().getIdentity());
        }
      }

    } else if (isNewValue(pValue)) { // WE ADD THE VALUE IF IT IS NEW
      // A new value in a mono index is queued on the record for the onNextStep pass rather than
      // put now; a multi index gets it at once. Values that are neither removed nor new change
      // nothing.
      IDbManager vIndexMgr = pRecord.getDb().getManager(fIndexName);
      if (vIndexMgr instanceof IIndexMonoDbMgr) {
        ((IRecordStruct.IRecordStructInternal) pRecord).addValueOnNextStepPersist(pValue);
      } else if (vIndexMgr instanceof IIndexMultiDbMgr) {
        ((IIndexMultiDbMgr) vIndexMgr).add(fIndexPojo ? pValue.getPojo() : pValue, pRecord.getDb().enforceRid(pRecord.getMainRecord()));
      }
    }
  }

  @Override
  public void rebuildValue(Rebuild pRebuildProcess, IValue<?> pValue) {
    // Called only if this StructIndexable have to describe an index
    if (fIndexName == null) {
      return;
    }

    // Entries are written only in the rebuildValues stage, using the record's current identity
    // instead of enforceRid.
    if (pRebuildProcess.getCurrentStage() == Rebuild.RebuildStage.rebuildValues) {
      IRecordStruct<IValue<?>> vRecord = pRebuildProcess.getCurrentRecord();
      IDbManager vIndexMgr = vRecord.getDb().getManager(fIndexName);
      if (vIndexMgr instanceof IIndexMonoDbMgr) {
        ((IIndexMonoDbMgr) vIndexMgr).put(fIndexPojo ? pValue.getPojo() : pValue, vRecord.getMainRecord().getIdentity());
      } else if (vIndexMgr instanceof IIndexMultiDbMgr) {
        ((IIndexMultiDbMgr) vIndexMgr).add(fIndexPojo ? pValue.getPojo() : pValue, vRecord.getMainRecord().getIdentity());
      }
    }
  }

  @Override
  public void checkValue(CheckDb pCheckProcess, IValue<?> pValue, StringBuilder pResults) {
    // Called only if this StructIndexable have to describe an index
    if (fIndexName == null) {
      return;
    }
    IRecordStruct<IValue<?>> vRecord = pCheckProcess.getCurrentRecord();
    IDbManager vIndexMgr = vRecord.getDb().getManager(fIndexName);
    // Only mono indexes are compared. A null lookup is reported as missing and a different rid as
    // wrong, one line each; multi indexes add nothing to pResults.
    if (vIndexMgr instanceof IIndexMonoDbMgr) {
      Object vKey = fIndexPojo ? pValue.getPojo() : pValue;
      ORID vCorrectRid = vRecord.getMainRecord().getIdentity();
      ORID vIndexRid = (ORID) ((IIndexMonoDbMgr) vIndexMgr).get(fIndexPojo ? pValue.getPojo() : pValue);
      if (vIndexRid == null) {
        pResults.append("Missing entry in index '" + fIndexName + "' for key '" + vKey + "'. Value should be '" + vCorrectRid + "'.\n");
      } else {
        if (!vIndexRid.equals(vCorrectRid)) {
          pResults.append(
              "Wrong entry in index '" + fIndexName + "' for key '" + vKey + "'. Value should be '" + vCorrectRid + "' but is '" + vIndexRid + "'.\n");
        }
      }
    } else if (vIndexMgr instanceof IIndexMultiDbMgr) {
      // TODO CHECK if there is entry in the Multi And if it is ok
    }
  }

  /**
   * Tells whether the value is persisted for the first time.
   */
  protected abstract boolean isNewValue(T pValue);
}
