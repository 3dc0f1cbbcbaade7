package com.velvevo.src.feature.history;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;

import eu.velvevo.commons.util.lang.ScException;

import java.util.Collections;
import java.util.List;

/**
 * Historique et corbeille des noeuds.
 */
public class SrcFeatureHistory {

  /** Donnée : le noeud est dans la corbeille (Boolean). */
  public static final String DATAKEY_SRCTRASHED = FieldsCollectorBuilder.declareDataKey("srcTrashed");

  /** Donnée : uri du noeud vivant d'un noeud historisé ou supprimé. */
  public static final String DATAKEY_LIVEURI = FieldsCollectorBuilder.declareDataKey("srcLiveUri");

  /** Noeuds supprimés sous pNode (liste vide si le noeud n'a pas de corbeille). */
  public static List<ISrcNode> getTrashedNodes(ISrcNode pNode) throws Exception {
    // Lookups answer empty or null when the aspect is missing, whereas restore and delete below
    // throw.
    ITrashedNodesAspect vAspect = pNode.getAspect(ITrashedNodesAspect.TYPE);
    // Collections.emptyList is immutable, so callers must not add to the returned list.
    return vAspect != null ? vAspect.getTrashedNodes() : Collections.<ISrcNode>emptyList();
  }

  /** Noeud supprimé de refUri sous pNode, ou null. */
  public static ISrcNode getTrashedNode(ISrcNode pNode, String pRefUri) throws Exception {
    ITrashedNodesAspect vAspect = pNode.getAspect(ITrashedNodesAspect.TYPE);
    return vAspect != null ? vAspect.getTrashedNode(pRefUri) : null;
  }

  /** Versions historisées de pNode (liste vide si le noeud n'a pas d'historique). */
  public static List<ISrcNode> getHistoryNodes(ISrcNode pNode) throws Exception {
    IHistoryNodeAspect vAspect = pNode.getAspect(IHistoryNodeAspect.TYPE);
    return vAspect != null ? vAspect.getHistoryNodes() : Collections.<ISrcNode>emptyList();
  }

  /** Version historisée de refUri de pNode, ou null. */
  public static ISrcNode getHistoryNode(ISrcNode pNode, String pRefUri) throws Exception {
    IHistoryNodeAspect vAspect = pNode.getAspect(IHistoryNodeAspect.TYPE);
    return vAspect != null ? vAspect.getHistoryNode(pRefUri) : null;
  }

  /** Restaure un noeud historisé ou supprimé ; retourne le noeud vivant. */
  public static ISrcNode restoreNode(ISrcNode pNode, Object... pOptions) throws Exception {
    return xGetRestorable(pNode).restoreNode(pOptions);
  }

  /** Supprime définitivement un noeud historisé ou supprimé. */
  public static void deletePermanentlyNode(ISrcNode pNode, Object... pOptions) throws Exception {
    xGetRestorable(pNode).deletePermanentlyNode(pOptions);
  }

  protected static IRestorableNodeAspect xGetRestorable(ISrcNode pNode) {
    // A null node, such as a lookup above that found nothing, fails here with a message instead of
    // a NullPointerException.
    if (pNode == null) throw new ScException("Node not found.");
    IRestorableNodeAspect vAspect = pNode.getAspect(IRestorableNodeAspect.TYPE);
    // Live nodes have no restorable aspect, so restoring or deleting them fails with the node's
    // uri.
    if (vAspect == null) throw new ScException("Node is neither in history nor in trash: " + pNode.getSrcUri());
    return vAspect;
  }
}
