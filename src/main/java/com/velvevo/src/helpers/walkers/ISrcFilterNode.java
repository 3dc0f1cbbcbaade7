package com.velvevo.src.helpers.walkers;

import com.velvevo.src.ISrcNode;

/**
 * Interface pour filtrer les {@link ISrcNode}
 *
 */
public interface ISrcFilterNode {

  /**
   * accept : le module est accepté ; skip : le module est ignoré mais sa descendance est parcourue ;
   * reject : le module et sa descendance sont rejetés.
   *
   */
  public enum FilterResult{
    /**
     * Accepted nodes are returned to the caller of the walk.
     */
    accept,
    /**
     * Skipped nodes are not returned, but the walk still descends into their children.
     */
    skip,
    /**
     * Rejected nodes are neither returned nor descended into.
     */
    reject;
  }

  /**
   * Indique si le {@link ISrcNode} est accepté par le filtre
   * @throws Exception
   */
  public FilterResult isNodeAccepted(final ISrcNode pSource) throws Exception;
}
