package com.velvevo.src.helpers.base;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

/**
 * SrcNodeContentWrapper est un <code>SrcNodeWrapper</code> dont les recherches de contenus
 * (<code>findContentByPath</code>, <code>findContentByUri</code>) retournent des <code>ISrcContent</code>
 * créés via la méthode <code>xCreateSrcContent</code>.
 * </p>
 */
public abstract class SrcNodeContentWrapper extends SrcNodeWrapper {

  /**
   * Création d'un <code>SrcNodeContentWrapper</code> à partir d'un <code>ISrcNode</code>.
   * 
   * @param pSubSource
   *          la représentation sur laquelle le filtrage s'accomplit
   */
  public SrcNodeContentWrapper(ISrcNode pSubSource) {
    super(pSubSource);
  }

  /**
   * Création d'un <code>SrcNodeContentWrapper</code> à partir d'un <code>ISrcContent</code> quelconque.
   * 
   * @param pSubSource
   *          l'objet que l'on souhaite filtrer sous la forme d'un <code>ISrcNode</code>
   */
  public SrcNodeContentWrapper(ISrcContent pSubSource) {
    super(pSubSource);
  }

  /**
   * Receives the sub-source's lookup result as is, including whatever value means not found, and
   * must wrap it or pass it on.
   */
  protected abstract ISrcContent xCreateSrcContent(ISrcContent pContent);

  /**
   * Only content lookups go through xCreateSrcContent; node lookups inherited from SrcNodeWrapper
   * still use xCreateSrcNode. getSubSrcNode casts, so the wrapped object must be an ISrcNode.
   */
  public ISrcContent findContentByPath(String pPath, boolean pFromFile) {
    return xCreateSrcContent(SrcFeaturePaths.findContentByPath(getSubSrcNode(), pPath, pFromFile));
  }

  public ISrcContent findContentByUri(String pUri) {
    return xCreateSrcContent(getSubSrcNode().findContentByUri(pUri));
  }

}
