package eu.velvevo.diff.bcd.analyzer;

/**
 * Analyseur des commentaires : comparés comme des noeuds texte.
 */
public class CommentAnalyzer extends TextAnalyzer {

  public CommentAnalyzer() {
    super();
  }

  public CommentAnalyzer(int pNodeScore, int pValueScore, int pLengthRate) {
    super(pNodeScore, pValueScore, pLengthRate);
  }

  @Override
  protected short getNodeType() {
    // Type 8 is the DOM comment node type. Everything else, defaults included, comes from
    // TextAnalyzer.
    return 8;
  }
}
