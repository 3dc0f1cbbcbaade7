/*
 * Contract for creating, filling and updating proxy records of source nodes in a target workspace.
 * Each call receives an INetProxyEngine that supplies the target workspace definition and record,
 * the database and the mapping from base record ids to proxy record ids. getBaseNodeFromBaseRec
 * resolves a base record back to its node id.
 */
package eu.velvevo.wspodb.wsp;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeId;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.IValueSrcContentId;

public interface IProxyController {
  
  /**
   * Engine passed in by the caller, through which the controller registers base records, triggers
   * update checks and looks up proxy ids and the target workspace.
   */
  public static interface INetProxyEngine {
    void willUseProxyOfBase(ORID pBaseRid, boolean pUseProxyContent);
    void checkUpdates(ORID pProxyRid);
    ORID getProxyRidFromBase(ORID pBaseRid);
    OdbWspDefinition getTargetWspDefinition();
    IRecordStruct<IValueSrcContentId<?>> getTargetWspRec();
    IDatabase getDb(); 
  }

  IRecordStruct<IValueSrcContentId<?>> newProxy(StatelessSrcNodeId pNodeId, INetProxyEngine pProxyEngine);

  boolean checkUpdatesAndDeclareDep(StatelessSrcNodeId pNodeId, IRecordStruct<IValueSrcContentId<?>> pTargetWspRec, INetProxyEngine pProxyEngine);

  void fillCloneOrProxy(StatelessSrcNode pSrcNode, IValueSrcContent<?> pSrcContent, INetProxyEngine pProxyEngine);
  
  StatelessSrcNodeId getBaseNodeFromBaseRec(IRecordStruct<?> pBaseRec);
}
