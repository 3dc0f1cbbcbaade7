package eu.velvevo.diff.tree.api;

/**
 * Scan des contenu textuel avec les noeuds {@link IDiffNode}.
 * <p />
 * La clé de voute de l'api est la notion de "MARQUE".
 * <p />
 * Une marque donne :
 * <ul>
 * <li>soit un caractère textuel (le caractère courant).</li>
 * <li>soit à un noeud node={@link #getCurrentMarkNode()}, typé selon
 * getCurrentMark() soit Début soit Fin.</li>
 * </ul>
 * La méthode {@link #goToEndNode()} peut être appelée quel que soit l'état.
 */
public interface IDiffScanner<N extends IDiffNode> {
  /**
   * A character mark carries a char and an offset. StartNode and endNode marks carry a node, read
   * through getCurrentMarkNode().
   */
  public enum MarkType {
    root, character, startNode, endNode
  }

  /**
   * Set le RootNode et initialiser le scanner sur la position avant le contenu
   * dans le sens de lecture
   */
  public IDiffScanner<N> setRootNode(N pRootNode);

  public N getRootNode();

  /**
   * After setRootNode, the scanner sits before any content, so the first mark comes from
   * nextMark().
   */
  public MarkType getCurrentMark();

  /**
   * Retourne le noeud si la marque courante n'est pas un caractère
   */
  public N getCurrentMarkNode();

  /**
   * This is meaningful only while the current mark is a character.
   */
  public int getCurrentMarkCharOffset();

  /**
   * Retourne le caractère à la marque courante s'il en existe un
   */
  public char getCurrentMarkChar();

  /**
   * The returned type is the same as getCurrentMark() after the move.
   */
  public MarkType nextMark();

  /**
   * Va à la fin du noeud courant, ni le noeud ni ses enfants ne sont parcourus avec nextMark()
   */
  public MarkType goToEndNode();

  public IDiffScanner<N> cloneScanner();
}
