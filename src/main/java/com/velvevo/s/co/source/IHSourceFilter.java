package com.velvevo.s.co.source;

/**
 * Filtre de sources (IHSource.hListSourceChilds).
 */
public interface IHSourceFilter {

  /**
   * In HZipper, refusing a folder drops its whole subtree.
   */
  public boolean hIsAccepted(IHSource pSource) throws Exception;
}
