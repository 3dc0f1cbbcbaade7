/*
 * Root node of a workspace tree: it takes the workspace code as its name and refuses removal with
 * a security exception. It also supplies the workspace's agent provider and acts as task manager
 * when its sub-source node has one.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.tasks.ISrcTask;
import com.velvevo.src.feature.tasks.ISrcTaskMgr;

import eu.velvevo.commons.security.ScSecurityException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.agt.IAgtProvider;
import eu.velvevo.wsp.item.IWspSrc;

public class WspSrcNodeRoot extends WspSrcNodeSpace implements ISrcTaskMgr{
  
  public WspSrcNodeRoot(HWorkspaceFs pWsp, ISrcNode pSubSource) throws Exception{
    super(pWsp, pSubSource);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition){
    // The task manager aspect is this node only when the sub node offers one; otherwise lookup
    // goes on to the superclass.
    if(pDefinition == ISrcTaskMgr.TYPE){
      if(getSubSrcNode().getAspect(pDefinition) != null){
        return (T) this;
      }
    }
    // Fournisseur des agents principaux des items du workspace (SvcWspAgt, générations).
    if(pDefinition == IAgtProvider.AGTPROVIDER_ASPECT_TYPE) return (T) fWsp.getAgtProvider();
    return super.getAspect(pDefinition);
  }
  
  @Override
  public IWspSrc.WspNodeType getWspNodeType(){
    return IWspSrc.WspNodeType.wsp;
  }

  @Override
  public String getContentName(){
    return fWsp.hGetCodeWorkspace();
  }

  @Override
  public boolean removeSrc() throws Exception{
    throw new ScSecurityException();
  }
  
  @Override
  public String toString(){
    return "<wspSrcNodeRoot uri='" + getSrcUri() + "'/>";
  }

  /**
   * The sub node's task manager creates the task, which must be an ISrcNode. Under the workspace
   * lock it is mapped to the source node of its item cache, so callers get the workspace-level
   * task. Exceptions are rethrown wrapped in TunneledException.
   */
  @Override
  public ISrcTask createTask(Object... pOptions){
    try{
      ISrcTask vTask = getSubSrcNode().getAspect(ISrcTaskMgr.TYPE).createTask(pOptions);
      if(vTask == null) return null;
      synchronized(fWsp){
        return fWsp.xGetOrCreateItemCache((ISrcNode) vTask).getSource().getAspect(ISrcTask.TYPE);
      }
    } catch(Exception e){
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Same mapping as createTask for a task loaded by id; null when the sub node finds none.
   */
  @Override
  public ISrcTask loadTask(Object pActId){
    try{
      ISrcTask vTask = getSubSrcNode().getAspect(ISrcTaskMgr.TYPE).loadTask(pActId);
      if(vTask == null) return null;
      synchronized(fWsp){
        return fWsp.xGetOrCreateItemCache((ISrcNode) vTask).getSource().getAspect(ISrcTask.TYPE);
      }
    } catch(Exception e){
      throw TunneledException.wrap(e);
    }
  }
}
