/*
 * Copies records from an iterator into a target database, giving each record a cluster taken from
 * a cluster map and a new position. Inside struct records, it rewrites record-id references so
 * they point at the copied targets. A segmented table per source cluster remembers source position
 * → target position. saveRecord fills that table when a record is written, and mapRid reads it
 * when a reference is met. For a reference to a record not yet copied, mapRid saves a placeholder
 * to take a target position. The real record is later saved with that same position. Callers must
 * set the target database before cloneRecords; init then supplies an identity cluster map if none
 * was set.
 */
package eu.velvevo.orient.tools.dump;

import com.orientechnologies.orient.core.db.ODatabaseComplex;
import com.orientechnologies.orient.core.db.record.ODatabaseRecord;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.record.impl.ORecordBytes;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.engine.DatabaseStructTx;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueLazyLoading;
import eu.velvevo.orient.recordstruct.IValueSubRecord;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.RecordStructImpl;
import eu.velvevo.orient.recordstruct.impl.SubRecordStructImpl;
import eu.velvevo.orient.recordstruct.lib.base.ValueListRID;
import eu.velvevo.orient.recordstruct.lib.base.ValueRID;
import eu.velvevo.orient.recordstruct.lib.tree.ValueTreeRake;

import java.util.Iterator;

public class DbClone {
  /**
   * Source positions are split into segments of this many slots, e.g. position 2500 → segment 2,
   * offset 452.
   */
  protected static final int MAP_SEGMENT_SIZE = 1024;

  /**
   * Target database; every save casts it to DatabaseStructTx.
   */
  protected ODatabaseRecord fDb;
  /**
   * Optional; when null, missing references get empty struct records as placeholders instead of
   * copies of the source bytes.
   */
  protected ODatabaseRecord fSourceDb;
  /**
   * Indexed by source cluster id, gives the target cluster id.
   */
  protected int[] fMapClusters;
  // Per source cluster: segmented map from source position to target position (-1 if not mapped yet).
  protected long[][][] fMapClustersPos;

  /**
   * Walks a struct record's value tree and rewrites every record id it meets in place through
   * mapRid.
   */
  protected class DbImportMap implements IValueVisitor {
    @Override
    public Result visitValue(IValue<?> pValue) {
      // Lazy values are unmarshalled first so their record ids exist to be rewritten.
      if (pValue instanceof IValueLazyLoading)
        ((IValueLazyLoading) pValue).unmarshall();
      if (pValue instanceof ValueRID) {
        mapRid((ValueRID) pValue);
      } else if (pValue instanceof ValueListRID) {
        ValueListRID vList = (ValueListRID) pValue;
        // Each id is mapped in place and written back with set, so the list holds the remapped
        // values.
        for (int i = 0; i < vList.size(); i++) {
          ORID vId = vList.get(i);
          mapRid(vId);
          vList.set(i, vId);
        }
      } else if (pValue instanceof IValueSubRecord) {
        IValueSubRecord vValueSubRec = (IValueSubRecord) pValue;
        // For a sub-record only its reference id is remapped; its own contents are not visited
        // through the parent.
        mapRid(vValueSubRec.getRefRid());
        return Result.skipChildren;
      } else if (pValue instanceof ValueTreeRake) {
        ValueTreeRake vValueTreeRake = (ValueTreeRake) pValue;
        // Keys and sub-nodes are passed through this visitor directly, then the rake's children
        // are skipped.
        visitValue(vValueTreeRake.xGetKeys());
        visitValue(vValueTreeRake.xGetSubNodes());
        return Result.skipChildren;
      }
      return Result.gotoNext;
    }
  }

  public DbClone setTargetDb(ODatabaseRecord pDb) {
    fDb = pDb;
    return this;
  }

  public DbClone setMapClusters(int[] pMapClusters) {
    fMapClusters = pMapClusters;
    // Replaces the cluster map and drops all position maps, one slot per source cluster, each
    // built on first use.
    fMapClustersPos = new long[fMapClusters.length][][];
    return this;
  }

  public DbClone setSourceDb(ODatabaseRecord pDb) {
    fSourceDb = pDb;
    return this;
  }

  public void cloneRecords(Iterator<ORecordInternal<?>> pRecords) {
    init();
    DbImportMap vVisitor = new DbImportMap();
    while (pRecords.hasNext()) {
      // Works on a copy of each iterated record. Byte records are saved from their own stream,
      // while struct records have their references remapped by the visitor before saving.
      ORecordInternal<?> vRec = (ORecordInternal<?>) pRecords.next().copy();
      switch (vRec.getRecordType()) {
      case ORecordBytes.RECORD_TYPE:
        byte[] vBytes = vRec.toStream();
        vRec.setDirty();
        vRec.fromStream(vBytes);
        saveRecord(vRec);
        break;
      case RecordStructImpl.RECORD_TYPE:
      case SubRecordStructImpl.SUBRECORD_TYPE:
        ((IRecordStruct.IRecordStructInternal) vRec).accept(vVisitor);
        vRec.setDirty();
        saveRecord(vRec);
        break;
      default:
        // Any other record type stops the whole run.
        throw new ScException("Record type unknown : " + vRec.getRecordType());
      }
    }
  }

  /**
   * Returns -1 for clusters DbCompress marks as deleted.
   */
  public int mapClusterId(int pClusterFrom) {
    return fMapClusters[pClusterFrom];
  }

  /**
   * Saves at the position already reserved by mapRid for this source rid, if any; otherwise saves
   * with position -1 and records the position the target assigns.
   */
  protected void saveRecord(ORecordInternal<?> pRec) {
    ORecordId vRid = (ORecordId) pRec.getIdentity();
    int vFromClusterId = vRid.getClusterId();
    long vFromPos = vRid.getClusterPosition();
    long[][] vClusterPos = fMapClustersPos[vFromClusterId];    
    int vSegment = (int) vFromPos / MAP_SEGMENT_SIZE;
    long vNewPos = -1;
    int vOffsetInSegment = (int) vFromPos % MAP_SEGMENT_SIZE;
    if (vClusterPos == null) {
      // The table grows to segment + 12 slots, e.g. position 5000 → segment 4 → 16 slots; older
      // segments are copied over when it grows.
      vClusterPos = fMapClustersPos[vFromClusterId] = new long[vSegment + 12][];
      vClusterPos[vSegment] = createSegment();
    } else if (vClusterPos.length <= vSegment) {
      long[][] vOldClusterPos = vClusterPos;
      vClusterPos = fMapClustersPos[vFromClusterId] = new long[vSegment + 12][];
      System.arraycopy(vOldClusterPos, 0, vClusterPos, 0, vOldClusterPos.length);
      vClusterPos[vSegment] = createSegment();
    } else if (vClusterPos[vSegment] != null) {
      vNewPos = vClusterPos[vSegment][vOffsetInSegment];
    } else {
      vClusterPos[vSegment] = createSegment();
    }
    // The record's identity is rewritten in place to its target cluster and position before the
    // save.
    vRid.clusterId = mapClusterId(vFromClusterId);
    vRid.clusterPosition = vNewPos;
    pRec.setVersion(0);
    ((DatabaseStructTx)fDb).executeSaveRecord(pRec, null, 1, pRec.getRecordType(), false, ODatabaseComplex.OPERATION_MODE.SYNCHRONOUS, false, null);
    // executeSaveRecord fills the rid's position, which is stored only when no position was
    // reserved.
    if (vNewPos == -1)
      vClusterPos[vSegment][vOffsetInSegment] = vRid.getClusterPosition();
  }

  /**
   * Rewrites pRid in place. Invalid ids and cluster 0 are left unchanged, because DbCompress
   * copies cluster 0 position for position.
   */
  public void mapRid(ORID pRid) {
    if (!pRid.isValid())
      return;
    if (pRid.getClusterId() == 0)
      return;
    int vFromClusterId = pRid.getClusterId();
    long vFromPos = pRid.getClusterPosition();
    long[][] vClusterPos = fMapClustersPos[vFromClusterId];
    int vSegment = (int) vFromPos / MAP_SEGMENT_SIZE; 
    int vOffsetInSegment = (int) vFromPos % MAP_SEGMENT_SIZE;
    // Checks that segment and offset rebuild the source position.
    assert vSegment * MAP_SEGMENT_SIZE + vOffsetInSegment == vFromPos;
    // The first three branches only make room in the table, since no mapping can exist yet; they
    // fall through to placeholder creation.
    if (vClusterPos == null) {
      vClusterPos = fMapClustersPos[vFromClusterId] = new long[vSegment + 12][];
      vClusterPos[vSegment] = createSegment();
    } else if (vClusterPos.length <= vSegment) {
      long[][] vOldClusterPos = vClusterPos;
      vClusterPos = fMapClustersPos[vFromClusterId] = new long[vSegment + 12][];
      System.arraycopy(vOldClusterPos, 0, vClusterPos, 0, vOldClusterPos.length);
      vClusterPos[vSegment] = createSegment();
    } else if (vClusterPos[vSegment] == null) {
      vClusterPos[vSegment] = createSegment();
    } else {
      // Already mapped: rewrite and stop without saving anything.
      long vNewPos = vClusterPos[vSegment][vOffsetInSegment];
      if (vNewPos != -1) {
        ((ORecordId) pRid).clusterId = mapClusterId(vFromClusterId);
        ((ORecordId) pRid).clusterPosition = vNewPos;
        return;
      }
    }
    if (fSourceDb != null) {
      ORecordInternal<?> vRec = (ORecordInternal<?>) fSourceDb.load(pRid);
      // A reference to a missing source record becomes -1:-1, with a warning.
      if (vRec == null) {
        LogMgr.publishTrace("CompressDb : Rid not found : " + pRid, ILogMsg.LogType.Warning);
        ((ORecordId) pRid).clusterId = -1;
        ((ORecordId) pRid).clusterPosition = -1;
      } else {
        // The placeholder carries the source record's bytes, and its assigned position is stored
        // so saveRecord later reuses it.
        ORecordBytes vRecToSave = new ORecordBytes(vRec.toStream());
        ((ORecordId) vRecToSave.getIdentity()).clusterId = ((ORecordId) pRid).clusterId = mapClusterId(vFromClusterId);
        ((DatabaseStructTx)fDb).executeSaveRecord((ORecordInternal<?>)vRecToSave, null, 1, vRec.getRecordType(), false, ODatabaseComplex.OPERATION_MODE.SYNCHRONOUS, true, null);
        ((ORecordId) pRid).clusterPosition = vClusterPos[vSegment][vOffsetInSegment] = vRecToSave.getIdentity().getClusterPosition();
      }
    } else {
      // Without a source database, an empty struct record reserves the target position.
      RecordStructImpl vNewRec = new RecordStructImpl();
      ((ORecordId) vNewRec.getIdentity()).clusterId = ((ORecordId) pRid).clusterId = mapClusterId(vFromClusterId);
      ((DatabaseStructTx)fDb).executeSaveRecord((ORecordInternal<?>)vNewRec, null, 1, vNewRec.getRecordType(), false, ODatabaseComplex.OPERATION_MODE.SYNCHRONOUS, true, null);
      ((ORecordId) pRid).clusterPosition = vClusterPos[vSegment][vOffsetInSegment] = vNewRec.getIdentity().getClusterPosition();
    }
  }

  /**
   * -1 marks an unmapped slot because 0 is a valid position.
   */
  protected long[] createSegment() {
    long[] vResult = new long[MAP_SEGMENT_SIZE];
    for (int i = 0; i < MAP_SEGMENT_SIZE; i++) {
      vResult[i] = -1;
    }
    return vResult;
  }

  protected static final byte[] EMPTY_SOURCE = new byte[0];

  /**
   * The default map sends each cluster id to itself, sized to the target's cluster count.
   */
  protected void init() {
    if (fDb == null)
      throw new ScException("Target database not specified");
    if (fMapClusters == null) {
      int[] vMapClusters = new int[fDb.getClusters()];
      for (int i = 0; i < vMapClusters.length; i++)
        vMapClusters[i] = i;
      setMapClusters(vMapClusters);
    }
  }

}
