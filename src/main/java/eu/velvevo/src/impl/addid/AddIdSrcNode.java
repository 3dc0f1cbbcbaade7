/*
 * Wraps a source node so that it answers both the id aspect and the find-URI-by-id aspect itself.
 * It derives the id straight from the node's URI and turns an id back into a URI by extracting its
 * value, so ids and URIs map both ways without stored state. Child nodes are wrapped the same way
 * and share the system.
 */
package eu.velvevo.src.impl.addid;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.ids.IFindUriByIdAspect;
import com.velvevo.src.feature.ids.IIdAspect;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import eu.velvevo.commons.util.lang.TunneledException;

public class AddIdSrcNode extends SrcNodeWrapper implements IIdAspect, IFindUriByIdAspect {

  protected AddIdSrcSystem fSystem;

  protected AddIdSrcNode(AddIdSrcSystem pSystem, ISrcContent pSubSource) {
    super(pSubSource);
    fSystem = pSystem;
  }

  @Override
  protected Object getAspectForThis(ISrcAspectDef pDefinition) {
    if (pDefinition == IIdAspect.TYPE)
      return this;
    if (pDefinition == IFindUriByIdAspect.TYPE)
      return this;
    return super.getAspectForThis(pDefinition);
  }

  @Override
  protected ISrcNode xCreateSrcNode(ISrcNode pSubSource) {
    return new AddIdSrcNode(fSystem, pSubSource);
  }

  @Override
  public String getSrcId(boolean pCreateIfNone) {
    // The id is always built from the URI, whatever pCreateIfNone says.
    return SrcFeatureIds.buildSrcIdFromIdValue(getSrcUri());
  }

  @Override
  public Appendable appendSrcIdAsSafeFsPath(Appendable pBufToAppend, String pSrcId, boolean pSplitInSubFolders) {
    try {
      // The path segment is the raw id value and pSplitInSubFolders is not used; a checked
      // IOException from append is rethrown wrapped in TunneledException.
      return pBufToAppend.append(SrcFeatureIds.extractIdValueFromSrcId(pSrcId));
    }
    catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public String findUriById(String pSrcId) {
    return SrcFeatureIds.extractIdValueFromSrcId(pSrcId);
  }
}
