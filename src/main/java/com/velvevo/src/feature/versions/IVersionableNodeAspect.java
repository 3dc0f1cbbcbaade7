package com.velvevo.src.feature.versions;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.ISrcNode;

import java.util.List;

/**
 * Aspect d'un noeud dont on peut créer et lister les versions.
 */
public interface IVersionableNodeAspect {

  public static final ISrcAspectDef<IVersionableNodeAspect> TYPE = new SrcAspectDef<IVersionableNodeAspect>(IVersionableNodeAspect.class, SrcAspectDef.FLAG_READ_META);

  public void createNetVersion(Object... pOptions) throws Exception;

  /**
   * SrcFeatureVersions.getNetVersionNodes calls this only when the aspect exists. Otherwise it
   * returns an empty list.
   */
  public List<ISrcNode> getNetVersionNodes() throws Exception;
}
