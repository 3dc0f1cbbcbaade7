package eu.velvevo.facet.export;

import com.velvevo.m.bdp.module.rename.HRenamingPlan;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;

public class ExportRenamingPlan extends HRenamingPlan{

  protected ISrcNode fSrcBase = null;
  
  protected boolean fRelativeUri;

  public ExportRenamingPlan(ISrcNode pSrcBase, boolean pRelativeUri) {
    fSrcBase = pSrcBase;
    fRelativeUri = pRelativeUri;
    
  }

  /**
   * Source ids are resolved against fSrcBase, relative paths against fSrcFrom's URI. In relative mode the result is a path from
   * fTargetSrc's URI. On any exception, the failure is logged and the old reference is kept.
   */
  @Override
  public String getNewRefUri(String pOldRefUri) {
    try {
      String vSrcUri = getSrcUri(pOldRefUri);
      
      // An id that cannot be resolved keeps its original reference.
      if (vSrcUri == null) return pOldRefUri;
      
      if(!fRelativeUri) return vSrcUri;
      
      return SrcFeaturePaths.buildRelativePathBetween2Uri(fTargetSrc.getSrcUri(), true, vSrcUri);
    }
    catch (Exception e) {
      LogMgr.publishException(e);
    }
    return pOldRefUri;
  }

  protected String getSrcUri(String pOldRefUri) throws Exception{
    if (SrcFeatureIds.isSrcId(pOldRefUri)) return SrcFeatureIds.findUriById(fSrcBase, pOldRefUri);
    if (!SrcFeaturePaths.isPathAbsolute(pOldRefUri) && fSrcFrom != null) return SrcFeaturePaths.resolvePath2Uri(pOldRefUri, fSrcFrom.getSrcUri(), true);
    return pOldRefUri;
  }

  /**
   * This plan only serves getNewRefUri, so membership queries are rejected.
   */
  @Override
  public boolean isInPlan(String pRefUri) {
    throw new ScException("Not usable here.");
  }

}
