/*
 * Declares the data keys for a version's label, date, author and comment. It also lists a node's
 * versions through its versionable aspect.
 */
package com.velvevo.src.feature.versions;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;

import java.util.Collections;
import java.util.List;

/**
 * Versions des noeuds.
 */
public class SrcFeatureVersions {

  public static final String DATAKEY_VERSLABEL = FieldsCollectorBuilder.declareDataKey("versLabel");
  public static final String DATAKEY_VERSDATE = FieldsCollectorBuilder.declareDataKey("versDt");
  public static final String DATAKEY_VERSBY = FieldsCollectorBuilder.declareDataKey("versBy");
  public static final String DATAKEY_VERSCOMMENT = FieldsCollectorBuilder.declareDataKey("versComment");

  /** Versions du noeud (liste vide s'il n'est pas versionnable). */
  public static List<ISrcNode> getNetVersionNodes(ISrcNode pNode) throws Exception {
    IVersionableNodeAspect vAspect = pNode.getAspect(IVersionableNodeAspect.TYPE);
    // Collections.emptyList() is immutable, so callers must not add to the result when the node
    // has no IVersionableNodeAspect.
    return vAspect != null ? vAspect.getNetVersionNodes() : Collections.<ISrcNode>emptyList();
  }
}
