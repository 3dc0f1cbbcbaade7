/*
 * Contract for the steps of snapshotting a source node. These are preparing it, building a node
 * from a live record, finding a previous snapshot and checking its links, then creating, filling
 * and saving a new snapshot. The public flag separates public snapshots from others. Each method
 * takes a varargs options array that implementations may interpret. Steps that resolve links
 * receive an INetSnapshotEngine.
 */
package eu.velvevo.wspodb.wsp;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContent;

public interface ISnapshotController {

  /**
   * Engine through which the controller announces the records it needs snapshots of, maps a live
   * record id to its snapshot id and reaches the database.
   */
  public static interface INetSnapshotEngine {
    void willNeedSnapshotFor(ORID pRid);
    ORID getSnapshotRidFor(ORID pRid);
    IDatabase getDb();
  }

  void prepareSnapshot(StatelessSrcNode pSrcNode, OdbWspDefinition pWspDef, INetSnapshotEngine pSnapshotEngine, Object... pOptions);

  StatelessSrcNode createNodeToSnapshotFromLiveRecord(IRecordStruct<?> pWspRec, OdbWspDefinition pWspDef, Object... pOptions);

  IRecordStruct<IValueSrcContent<?>> findPreviousSnapshot(StatelessSrcNode pSrcNode, boolean pPublic, OdbWspDefinition pWspDef, Object... pOptions);

  boolean checkLinksForPreviousSnapshot(StatelessSrcNode pSrcNode, IRecordStruct<IValueSrcContent<?>> pPrevSnapshot, OdbWspDefinition pWspDef, INetSnapshotEngine pSnapshotEngine, Object... pOptions);

  IRecordStruct<IValueSrcContent<?>> newSnapshot(StatelessSrcNode pSrcNode, boolean pPublic, OdbWspDefinition pWspDef, Object... pOptions);

  void fillSnapshot(StatelessSrcNode pSrcNode, IValueSrcContent<?> pSrcContent, boolean pPublic, OdbWspDefinition pWspDef, INetSnapshotEngine pSnapshotEngine, Object... pOptions);

  void saveSnapshot(StatelessSrcNode pSrcNode, IRecordStruct<IValueSrcContent<?>> pSnapshot, OdbWspDefinition pWspDef, Object... pOptions);

}
