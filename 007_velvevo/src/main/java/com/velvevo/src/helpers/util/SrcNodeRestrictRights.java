/*
 * Wraps an ISrcNode so that each node or content reached through it is wrapped again with the same
 * rights value, so the restriction follows the tree. This covers a child lookup, a uri or path
 * lookup, and each listed child. Name and uri come straight from the wrapped node. Listing
 * children throws NotAllowedException unless bit 2 of the rights is set.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.NotAllowedException;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.paths.IPathResolverAspect;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import java.util.ArrayList;
import java.util.List;

public class SrcNodeRestrictRights extends SrcContentRestrictRights implements ISrcNode, IPathResolverAspect {

  //-------------------------------------------------
  // Definition
  //-------------------------------------------------

  public SrcNodeRestrictRights(ISrcNode pSource, int pRights) {
    // The parent keeps pSource as fSubSource; the ISrcNode casts below depend on this constructor
    // being the one that set it.
    super(pSource, pRights);
  }

  //-------------------------------------------------
  // ISrcXAspect
  //-------------------------------------------------

  @Override
  public Object getAspect(ISrcAspectDef pDefinition) throws Exception {
    // Node and path-resolver requests are answered by the wrapper itself; any other aspect is left
    // to the parent.
    if(ISrcNode.TYPE.isUsableAs(pDefinition)) return this; 
    if(pDefinition == IPathResolverAspect.TYPE) return this;
    return super.getAspect(pDefinition);
  }
  
  //-------------------------------------------------
  // ISrcNodeBase
  //-------------------------------------------------

  @Override
  public ISrcContent findContentByUri(String pUri) throws Exception {
    assert pUri != null;
    return new SrcContentRestrictRights(((ISrcNode)fSubSource).findContentByUri(pUri), fRights);
  }

  @Override
  public ISrcNode findNodeChild(String pChildName) throws Exception {
    return new SrcNodeRestrictRights(((ISrcNode)fSubSource).findNodeChild(pChildName), fRights);
  }

  //-------------------------------------------------
  // IPathResolverAspect
  //-------------------------------------------------

  @Override
  public ISrcContent findContentByPath(String pPath, boolean pFromFile) throws Exception {
    // SrcFeaturePaths walks the unwrapped node; only the final result is wrapped with fRights.
    return new SrcContentRestrictRights(SrcFeaturePaths.findContentByPath((ISrcNode)fSubSource, pPath, pFromFile), fRights);
  }

  @Override
  public ISrcNode findNodeByPath(String pPath, boolean pFromFile) throws Exception {
    return new SrcNodeRestrictRights(SrcFeaturePaths.findNodeByPath((ISrcNode)fSubSource, pPath, pFromFile), fRights);
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) throws Exception {
    assert pUri != null;
    return new SrcNodeRestrictRights(((ISrcNode)fSubSource).findNodeByUri(pUri), fRights);
  }

  
  public String getSrcName() {
    return ((ISrcNode)fSubSource).getSrcName();
  }

  /**
   * Same value as getSrcUri.
   */
  public String hGetUri() {
    return getSrcUri();
  }

  
  public String getSrcUri() {
    return ((ISrcNode)fSubSource).getSrcUri();
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) throws Exception {
    // Rights 6 has bit 2 set (6 & 2 = 2), so children are listed; rights 5 gives 0 and throws.
    if((fRights & 2) != 0) {
      // The source builds its own list, and each entry is wrapped before going into the caller's
      // list; a null from the source returns null and leaves pListToAppend untouched.
      List<ISrcNode> vChList = ((ISrcNode)fSubSource).listChildrenNodes(null);
      if(vChList == null) return null;
      if(pListToAppend == null) pListToAppend = new ArrayList<ISrcNode>(vChList.size());
      for(int i = 0; i < vChList.size();i++) pListToAppend.add(new SrcNodeRestrictRights(vChList.get(i), fRights)); 
      return pListToAppend;
    } else throw new NotAllowedException();
  }
}
