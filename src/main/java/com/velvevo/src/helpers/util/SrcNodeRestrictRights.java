/*
 * Extends the rights-restricting content wrapper to nodes. Every lookup (by uri, by child name or
 * by path) is delegated to the wrapped node, and its result is wrapped again with the same
 * fRights, so the restriction follows any navigation down the tree. Listing child nodes requires
 * bit 2 of fRights and throws ScSecurityException otherwise. getAspect returns the wrapper itself
 * for the content, node, server and path-resolver types, so those requests reach these methods and
 * not the unwrapped source.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.paths.IPathResolverAspect;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.security.ScSecurityException;

import java.util.ArrayList;
import java.util.List;

/**
 * Ajoute à la classe de base SrcContentRestrictRights les methodes spécifiques aux noeuds.
 */
public class SrcNodeRestrictRights extends SrcContentRestrictRights implements ISrcNode, IPathResolverAspect  {

  public SrcNodeRestrictRights(ISrcNode pSource, int pRights) {
    super(pSource, pRights);
  }

  /* (non-Javadoc)
   * @see com.velvevo.src.helpers.util.SrcContentRestrictRights#getAspect(com.velvevo.src.aspect.ISrcAspectDef)
   */
  @Override
  public Object getAspect(ISrcAspectDef pDefinition)  {
    // Returning this rather than the sub-source's aspect keeps callers inside the wrapper; any
    // other definition goes to the parent class.
    if (pDefinition == ISrcContent.TYPE)
      return this;
    if (pDefinition == ISrcNode.TYPE)
      return this;
    if (pDefinition == ISrcServer.TYPE ) 
      return this;
    if (pDefinition == IPathResolverAspect.TYPE )
      return this;
    return super.getAspect(pDefinition);
  }
  
  
  @Override
  public ISrcContent findContentByUri(String pUri)  {
    assert pUri != null;
    // A content lookup is wrapped as content only, while node lookups below are wrapped as nodes;
    // the result is wrapped whatever the sub-source returns.
    return new SrcContentRestrictRights(((ISrcNode) fSubSource).findContentByUri(pUri), fRights);
  }

  /* (non-Javadoc)
   * @see com.velvevo.src.ISrcNode#findNodeChild(java.lang.String)
   */
  @Override
  public ISrcNode findNodeChild(String pChildName)  {
    return new SrcNodeRestrictRights(((ISrcNode) fSubSource).findNodeChild(pChildName), fRights);
  }
  
  /* (non-Javadoc)
   * @see com.velvevo.src.feature.paths.IPathResolverAspect#findContentByPath(java.lang.String, boolean)
   */
  @Override
  public ISrcContent findContentByPath(String pPath, boolean pFromFile)  {
    // SrcFeaturePaths walks the unwrapped node directly; only the content it ends on gets wrapped
    // with fRights.
    return new SrcContentRestrictRights(SrcFeaturePaths.findContentByPath((ISrcNode) fSubSource, pPath, pFromFile), fRights);
  }

  /* (non-Javadoc)
   * @see com.velvevo.src.feature.paths.IPathResolverAspect#findNodeByPath(java.lang.String, boolean)
   */
  @Override
  public ISrcNode findNodeByPath(String pPath, boolean pFromFile)  {
    // As above, but for a node, so further navigation from the result stays restricted.
    return new SrcNodeRestrictRights(SrcFeaturePaths.findNodeByPath((ISrcNode) fSubSource, pPath, pFromFile), fRights);
  }

  /* (non-Javadoc)
   * @see com.velvevo.src.ISrcNode#findNodeByUri(java.lang.String)
   */
  @Override
  public ISrcNode findNodeByUri(String pUri)  {
    assert pUri != null;
    return new SrcNodeRestrictRights(((ISrcNode) fSubSource).findNodeByUri(pUri), fRights);
  }

  @Override
  public String getSrcName()  {
    // The name comes from the sub-source's getContentName, not from its getSrcName.
    return ((ISrcNode) fSubSource).getContentName();
  }

  /**
   * Same value as getSrcUri, under another name.
   */
  public String hGetUri()  {
    return getSrcUri();
  }

  /* (non-Javadoc)
   * @see com.velvevo.src.ISrcNode#getSrcUri()
   */
  @Override
  public String getSrcUri()  {
    return ((ISrcNode) fSubSource).getSrcUri();
  }
  
  /* (non-Javadoc)
   * @see com.velvevo.src.ISrcNode#listChildrenNodes(java.util.List)
   */
  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend)  {
    // Droit de lister les noeuds enfants
    if ((fRights & 2) != 0) {
      // The sub-source is asked for a fresh list instead of pListToAppend so that each child can
      // be wrapped before it is appended.
      final List<ISrcNode> vChList = ((ISrcNode) fSubSource).listChildrenNodes(null);
      // A null listing from the sub-source is returned as null even when the caller passed a list
      // to append to.
      if (vChList == null)
        return null;
      if (pListToAppend == null)
        pListToAppend = new ArrayList<ISrcNode>(vChList.size());
      for(int i = 0; i < vChList.size(); i++)
        pListToAppend.add(new SrcNodeRestrictRights(vChList.get(i), fRights));
      return pListToAppend;
    } else
      throw new ScSecurityException();
  }
}
