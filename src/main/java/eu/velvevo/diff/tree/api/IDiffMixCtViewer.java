package eu.velvevo.diff.tree.api;

/**
 * Vue textuelle d'un arbre de {@link IDiffNode}, filtrée, parcourable via un {@link IDiffScanner}.
 */
public interface IDiffMixCtViewer<N extends IDiffNode> {

  public N getRoot();

  public IDiffNodeFilter getFilter();

  /**
   * DiffMixCtViewer builds this on the first call and caches it.
   */
  public String getStringView();

  public IDiffScanner<N> createScanner();
}
