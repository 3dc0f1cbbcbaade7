package com.velvevo.src.feature.paths;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Aspect d'un noeud qui sait résoudre lui-même les chemins (relatifs, absolus ou par id) à partir de lui.
 * Utilisé par {@link SrcFeaturePaths#findNodeByPath(ISrcNode, String, boolean)}.
 */
public interface IPathResolverAspect {

  /**
   * When present, SrcFeaturePaths.findNodeByPath and findContentByPath delegate every case to it,
   * including null paths and srcIds.
   */
  public static final ISrcAspectDef<IPathResolverAspect> TYPE = new SrcAspectDef<IPathResolverAspect>(IPathResolverAspect.class, SrcAspectDef.FLAG_BIJECTION | SrcAspectDef.FLAG_RESOLVE_PATH);

  /**
   * @param pPath chemin à résoudre.
   * @param pFromFile si vrai, un chemin relatif est résolu à partir du parent de ce noeud (ce noeud est un fichier).
   */
  public ISrcContent findContentByPath(String pPath, boolean pFromFile);

  public ISrcNode findNodeByPath(String pPath, boolean pFromFile);

}
