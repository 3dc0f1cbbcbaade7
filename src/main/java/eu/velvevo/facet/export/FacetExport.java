/*
 * Exports a workspace item with the references in its content rewritten by a renaming plan.
 * getFacet and exportItem both first check whether the item can hold references, and if not they
 * return the item unchanged. Otherwise the item is wrapped in SrcNodeRenamedStreams, which asks
 * the item type's rename module for a rewritten stream on first use and falls back to the original
 * content when no stream is produced. getFacet builds its own absolute-URI plan with the item as
 * base, while exportItem uses the plan its caller supplies.
 */
package eu.velvevo.facet.export;

import com.velvevo.m.bdp.facet.Facet;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemAttr;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.io.InputStream;
import java.util.Iterator;

public class FacetExport extends Facet implements IFacetExporter {

  
  public FacetExport(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule, null);
  }

  @Override
  public ISrcNode getFacet(IWspSrc pSrcItem, String pIdSubItem, HTransformParams pParams) throws Exception {
    if(!hasRefUriToRename(pSrcItem)) return pSrcItem;
    return xExportItem(new ExportRenamingPlan(pSrcItem, false), pSrcItem, pParams);
  }

  @Override
  public ISrcNode exportItem(IHRenamingPlan pRenamingPlan, IWspSrc pSrcItem, HTransformParams pParams) throws Exception {
    if(!hasRefUriToRename(pSrcItem)) return pSrcItem;
    
    return new SrcNodeRenamedStreams(pSrcItem, pRenamingPlan);
  }
  
  
  /**
   * Returns true when the item type has content status 2 and a rename module, when the save module
   * reports the item's stream as unknown, or when any attribute has type "Ref". The attribute loop
   * is skipped when there are no attributes.
   */
  protected boolean hasRefUriToRename(IWspSrc pSrcItem) throws Exception {
    IItem vItem = pSrcItem.getAspect(IWspSrc.ITEM_ASPECT_TYPE);
    IItemType vItemType = vItem.getItemType();
    
    if(vItemType.getItemContentStatus() == 2 && vItemType.getModuleRename() != null) return true;
    
    if(vItemType.getModuleSave().isUnknownStream(vItem, 
        WspSrcUtil.extractItemUriRes(pSrcItem.getSrcUri()))) return true;
    
    if(vItem.countAttrs() > 0) {
      Iterator<IItemAttr> vIterator = vItem.getAttrs();
      while (vIterator.hasNext()) {
        IItemAttr vAttr = vIterator.next();
        if("Ref".equals(vAttr.getAttrType())) return true;
      }
    }
    
    return false;
  }

  protected ISrcNode xExportItem(IHRenamingPlan pRenamingPlan, ISrcNode pSrcNode, HTransformParams pParams) throws Exception {
    return new SrcNodeRenamedStreams(pSrcNode, pRenamingPlan);
  }
  
  /**
   * Sub-nodes are wrapped the same way through xCreateSrcNode, so children share the parent's
   * renaming plan.
   */
  public class SrcNodeRenamedStreams extends SrcNodeWrapper {
    protected IHRenamingPlan fRenamingPlan;
    protected IByteStream fStream = null;
    // -3: not computed yet, -2: no renaming (sub source used as is), -1: renamed stream with unknown length.
    protected long fContentSize = -3;
    
    public SrcNodeRenamedStreams(ISrcNode pSubSource, IHRenamingPlan pRenamingPlan) {
      super(pSubSource);
      fRenamingPlan = pRenamingPlan;
    }
    
    @Override
    protected boolean isAspectFromSubSourceAllowed(ISrcAspectDef pDefinition) {
      // Content-reading aspects are refused from the wrapped node, so content is read through this
      // wrapper's rewritten stream rather than the original bytes.
      if(pDefinition.canReadContent()) return false;
      return super.isAspectFromSubSourceAllowed(pDefinition);
    }
    
    @Override
    public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
      buildStream();
      if(fContentSize == -2) return super.newInputStream(pEnsureBuffered);
      if(fStream == null) buildStream();
      InputStream vIn = fStream.getInputStream(true);
      // The stream is single-use: it is dropped after being handed out, so the next read builds it
      // again.
      fStream = null;
      return vIn;
    }
    
    @Override
    public long getContentSize() {
      try {
        buildStream();
        if(fContentSize == -2) return super.getContentSize();
        if(fContentSize == -1) {
          // The length is known only after buffering, so the stream is turned into a blob and
          // measured. The blob is kept, so the next newInputStream reads it instead of renaming
          // again.
          fStream = fStream.transformAsBlob();
          fContentSize = ((IBlob)fStream).getLength();
        }
        return fContentSize;
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }
    
    @Override
    protected ISrcNode xCreateSrcNode(ISrcNode pSubSource) {
      return new SrcNodeRenamedStreams(pSubSource, fRenamingPlan);
    }
    
    protected void buildStream() throws Exception {
      
      // The stream already exists, or this node was fixed in pass-through mode (-2), so there is
      // nothing to build.
      if(fStream != null || fContentSize == -2) return;
      
      // On first use, renaming is tried only when the wrapped node's content status is 1. After a
      // renamed stream has been produced once, it is rebuilt on every later use. Example: a first
      // call with status 1 and a non-null stream sets the size to -1, and a read after that stream
      // was consumed renames again.
      if(fContentSize != -3 || getSubSrcNode().getContentStatus() == 1 ) {
        IHModuleRename vRenameModule = FacetExport.this.getType().getModuleRename();
        if(vRenameModule != null) {
          fStream = vRenameModule.renameStream(fRenamingPlan, getSubSrcNode(), getSubSrcNode());
          if(fStream != null) {
            if(fContentSize == -3) fContentSize = -1;
            return;
          }
        }
      }
      // If no rename module or stream is available on the first try, the node stays in
      // pass-through mode from then on.
      if(fContentSize == -3) fContentSize = -2;
    } 
  }
}
