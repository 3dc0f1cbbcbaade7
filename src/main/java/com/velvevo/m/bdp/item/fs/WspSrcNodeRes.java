/*
 * Workspace node for a resource item whose calls mostly go to its own sub-source node. When that
 * node has no content and this node is forced as a folder, status, size, stream and file path fall
 * back to the item cache's source node. The fallback applies only if that source's uri ends with
 * this resource's uri and its sub node has content status 1. Removal reloads the item cache
 * afterwards.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.context.ContextWsp;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;

import eu.velvevo.wsp.item.IWspSrc;

import java.io.InputStream;

public class WspSrcNodeRes extends WspSrcNodeItem{

	/**
	 * Resource uri taken from the sub-source uri at construction and used for the suffix match
	 * against the cache source's uri.
	 */
	protected String fUriRes = null;
	
	public WspSrcNodeRes(ISrcNode pSubSource, XItemCacheData pItemCache){
		super(pSubSource, pItemCache);
		fUriRes = WspSrcUtil.extractItemUriRes(pSubSource.getSrcUri());
	}
	
  @Override
  protected Object getAspectForThis(ISrcAspectDef pDefinition) {
    if (pDefinition == SrcFeatureAlternateUrl.FILEPATH_ASPECT_TYPE) {
     return getFilePath(); 
    }else{
      return super.getAspectForThis(pDefinition);
    }
  }

  /**
   * Unlike the other fallbacks, the source's path is chosen here even when this node's own sub
   * node has content.
   */
  protected Object getFilePath() {
    if (isForcedAsFolder()) {
      WspSrcNodeItem vItem = fItemCacheData.getItemCache().getSource();
      if(vItem.getSrcUri().endsWith(fUriRes) && vItem.getSubSrcNode().getContentStatus() == 1){
        return SrcFeatureAlternateUrl.getFilePath(vItem.getSubSrcNode());
      }
    }
    return SrcFeatureAlternateUrl.getFilePath(getSubSrcNode());
  }
  
	@Override
  public boolean removeSrc() throws Exception{
    boolean vResult = getSubSrcNode().removeSrc();
    if(vResult){
      // The cache reload runs only after a successful removal, under a lock on the workspace and
      // with the current thread's client.
      synchronized(fItemCacheData.fItemCache.getWsp()){
        fItemCacheData.getItemCache().reloadAfterUpdate(ContextWsp.getThreadClient());
      }
    }
    return vResult;
  }

  @Override
  public void copyFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception{
    SrcFeatureCopyMove.defaultCopy(pFrom, this, pIfTargetExist, pOptions);
  }

  @Override
  public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception{
    SrcFeatureCopyMove.defaultMove(pFrom, this, pIfTargetExist, pOptions);
  }

	@Override
	protected String xGetUriRes(){
		return fUriRes;
	}
	
	@Override
	public IWspSrc.WspNodeType getWspNodeType(){
		return IWspSrc.WspNodeType.resource;
	}
	
	@Override
  public int getContentStatus(){
    // Only -1 from the sub node triggers the fallback; any other status is returned as is.
    int vSt = getSubSrcNode().getContentStatus();
    if(vSt != -1)return vSt;
    if(isForcedAsFolder()){
      WspSrcNodeItem vItem = fItemCacheData.getItemCache().getSource();
      if(vItem.getSrcUri().endsWith(fUriRes) && vItem.getSubSrcNode().getContentStatus() == 1){
        return 1;
      }
    }
    return vSt;
  }
	
	@Override
  public long getContentSize(){
    // A size of 0 triggers the same fallback, so an empty own file also takes the source's size
    // when the fallback conditions hold.
    long vSize = getSubSrcNode().getContentSize();
    if(vSize != 0)return vSize;
    if(isForcedAsFolder()){
      WspSrcNodeItem vItem = fItemCacheData.getItemCache().getSource();
      if(vItem.getSrcUri().endsWith(fUriRes) && vItem.getSubSrcNode().getContentStatus() == 1){
        return vItem.getSubSrcNode().getContentSize();
      }
    }
    return vSize;
  }
	
	@Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception{
    InputStream vIn = getSubSrcNode().newInputStream(pEnsureBuffered);
    if(vIn != null)return vIn;
    if(isForcedAsFolder()){
      WspSrcNodeItem vItem = fItemCacheData.getItemCache().getSource();
      if(vItem.getSrcUri().endsWith(fUriRes) && vItem.getSubSrcNode().getContentStatus() == 1){
        return vItem.getSubSrcNode().newInputStream(pEnsureBuffered);
      }
    }
    return vIn;
  }
	
	@Override
  public String toString(){
	  return "<wspSrcNodeRes uri='" + getSrcUri() + "'/>";
	}
  
}
