/*
 * Compares comment nodes that carry an embedded comment document by diffing those documents under
 * their own schema. initNode turns the DOM left on the node under COMMENT_DOM into a base or
 * candidate diff tree and stores it under COMMENT_DIFFNODE. Both the score calculator and
 * computeSimilitude read that tree, so initNode must run first. computeSimilitude borrows a
 * sub-context, switches it to COMMENT_SCHEMA, compares the embedded trees and wraps the result in
 * ScCommentDiffResult.
 */
package eu.velvevo.diff.bcd.analyzer.sccomment;

import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.diff.bcd.analyzer.AttrAnalyzer;
import eu.velvevo.diff.bcd.analyzer.CommentAnalyzer;
import eu.velvevo.diff.bcd.analyzer.DocumentAnalyzer;
import eu.velvevo.diff.bcd.analyzer.EltHomonymAnalyzer;
import eu.velvevo.diff.bcd.analyzer.TextAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.config.DiffConfigSaxHandler;
import eu.velvevo.diff.bcd.engine.DiffSchema;
import eu.velvevo.diff.tree.DiffTreeFactory;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.diff.tree.api.IDiffNodeMatcher;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Analyzer des commentaires de Scenari : Ils ont leur propre schema (pour les attributs principalement :auteur, date)
 */
public class ScCommentAnalyzer extends DocumentAnalyzer {

  public static final String COMMENT_NS = "velvevo.eu:comment:1.0";
  public static final String TAG_COMMENT = "comment";
  public static final String ATTR_TYPE = "type";
  public static final String ATTR_AUTHOR = "author";
  public static final String ATTR_CREATIONTIME = "creationTime";

  public static final String COMMENT_DIFFNODE = "commentDiffNode";
  /**
   * The schema is static, so every instance shares it. It is filled once by the static block
   * below.
   */
  protected static final DiffSchema COMMENT_SCHEMA = new DiffSchema();
  static {
    // Analyzer for the comment element itself, with weight 16.
    EltHomonymAnalyzer vCommentAn = new EltHomonymAnalyzer(16);
    vCommentAn.setRestrictSimilComputable(new IDiffNodeMatcher() {
      @Override
      public boolean matchNodes(IDiffNode pN1, IDiffNode pN2) {
        // Two comment elements are compared only when their type, author and creationTime
        // attributes, read without a namespace, each pass Options.isEqualsOrNull.
        return Options.isEqualsOrNull(pN1.getAttrValue(null, ATTR_TYPE), pN2.getAttrValue(null, ATTR_TYPE)) &&
            Options.isEqualsOrNull(pN1.getAttrValue(null, ATTR_AUTHOR), pN2.getAttrValue(null, ATTR_AUTHOR)) &&
            Options.isEqualsOrNull(pN1.getAttrValue(null, ATTR_CREATIONTIME), pN2.getAttrValue(null, ATTR_CREATIONTIME));
      }
    });
    // The comment-element matcher is registered ahead of the generic element matcher. The
    // remaining entries give default analyzers for documents, other elements, text, comments and
    // attributes.
    COMMENT_SCHEMA.addAnalyzerMatcher(Node.ELEMENT_NODE, false, new DiffConfigSaxHandler.LNameMatcher(TAG_COMMENT, COMMENT_NS).setAnalyzer(vCommentAn));
    COMMENT_SCHEMA.addAnalyzerMatcher(Node.DOCUMENT_NODE, false, new DiffConfigSaxHandler.DefaultMatcher(new DocumentAnalyzer()));
    COMMENT_SCHEMA.addAnalyzerMatcher(Node.ELEMENT_NODE, false, new DiffConfigSaxHandler.DefaultMatcher(new EltHomonymAnalyzer(16)));
    COMMENT_SCHEMA.addAnalyzerMatcher(Node.TEXT_NODE, false, new DiffConfigSaxHandler.DefaultMatcher(new TextAnalyzer(1, 1, 1)));
    COMMENT_SCHEMA.addAnalyzerMatcher(Node.COMMENT_NODE, false, new DiffConfigSaxHandler.DefaultMatcher(new CommentAnalyzer(1, 1, 1)));
    COMMENT_SCHEMA.addAnalyzerMatcher(Node.ATTRIBUTE_NODE, false, new DiffConfigSaxHandler.DefaultMatcher(new AttrAnalyzer(1, 1)));

  }

  /**
   * Sums the total scores of the children of the embedded tree, not the host node's own children.
   * An embedded document without children scores 0.
   */
  protected static final IDiffScoreCalculator SCORE_CALCULATOR = new IDiffScoreCalculator() {

    @Override
    public int computeTotalScore(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
      int vResult = 0;
      // The cast requires initNode to have stored the embedded tree under COMMENT_DIFFNODE.
      IDiffNode[] vList = ((IDiffNode) pNode.getData(COMMENT_DIFFNODE)).getChildren();
      if (vList != null) for (IDiffNode vCh : vList) {
        vResult += vCh.getTotalScore(pContext);
      }
      return vResult;
    }

    @Override
    public String getScoreCalculatorName() {
      return "scComment";
    }

    @Override
    public boolean isSameTotalScoreCalculator(IDiffScoreCalculator pOther) {
      // Pas de paramètres
      return this == pOther;
    }
  };

  @Override
  public boolean isSimilComputable(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext) {
    // Only candidates bound to this same analyzer instance are comparable.
    return pCandidate.getAnalyzer(pContext) == this;
  }

  @Override
  public IDiffSimilResult computeSimilitude(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext.IDiffContextInternal pContext,
      IDiffSimilResult pPreviousBestResult) {
    // The sub-context is taken from the engine and must be returned to it; the finally block does
    // that even when the comparison throws.
    IDiffContext.IDiffContextInternal vSubContext = ((IDiffContext.IDiffContextInternal) pContext.getEngine().popContext());
    vSubContext.setSchema(COMMENT_SCHEMA);
    try {
      // The comparison runs on the embedded documents, not on the comment nodes themselves.
      IDiffSimilResult vResult = super.computeSimilitude((IDiffBNode) pBase.getData(COMMENT_DIFFNODE),
          (IDiffCNode) pCandidate.getData(COMMENT_DIFFNODE), vSubContext, pPreviousBestResult);
      // ABORTED is passed through unwrapped so that callers can still recognise it.
      if (vResult == IDiffSimilResult.ABORTED) return vResult;
      return new ScCommentDiffResult(pBase, pCandidate, vResult);
    } finally {
      pContext.getEngine().freeContext(vSubContext);
    }
  }

  @Override
  public IDiffScoreCalculator getTotalScoreCalculator() {
    return SCORE_CALCULATOR;
  }

  @Override
  public void initNode(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
    // The matcher stored this DOM while accepting the node.
    Document vDoc = (Document) pNode.getData(ScCommentAnalyzerMatcher.COMMENT_DOM);
    // Base nodes get a base tree and candidate nodes a candidate tree, matching the roles
    // computeSimilitude casts them to.
    if (pNode.isBaseNode()) {
      IDiffBNode vBNode = DiffTreeFactory.get().buildBNodeFromDom(vDoc, null, pContext);
      pNode.setData(COMMENT_DIFFNODE, vBNode);
    } else {
      pNode.setData(COMMENT_DIFFNODE, DiffTreeFactory.get().buildCNodeFromDom(vDoc, null, pContext));
    }
  }

}
