/*
 * Chooses the analyzer for a node from its numeric DOM node-type code, out of six replaceable
 * fields. The fields start null. initDefault fills five of them and returns the same instance, so
 * new DiffSchemaDefault().initDefault() gives a ready schema. The setters can then swap single
 * analyzers, and later lookups see the change because getAnalyzerFor only reads the fields.
 */
package eu.velvevo.diff.bcd.engine;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.diff.bcd.analyzer.AttrAnalyzer;
import eu.velvevo.diff.bcd.analyzer.CommentAnalyzer;
import eu.velvevo.diff.bcd.analyzer.DocumentAnalyzer;
import eu.velvevo.diff.bcd.analyzer.EltHomonymAnalyzer;
import eu.velvevo.diff.bcd.analyzer.TextAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSchema;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.tree.api.IDiffNode;

import java.util.List;

public class DiffSchemaDefault implements IDiffSchema {

  /**
   * Returned for document nodes (type 9); null until initDefault or setDocAnalyzer assigns it.
   */
  protected IDiffAnalyzer fDocAnalyzer;
  protected IDiffAnalyzer fTextAnalyzer;
  protected IDiffAnalyzer fCommentAnalyzer;
  /**
   * initDefault does not assign this field, so type 7 lookups return whatever setPIAnalyzer
   * stored, null before any call.
   */
  protected IDiffAnalyzer fPIAnalyzer;
  protected IDiffAnalyzer fElementAnalyzer;
  protected IDiffAnalyzer fAttrAnalyzer;

  /**
   * pContext and pScope are not read: the choice rests on the node type alone. Any code other than
   * 1, 2, 3, 7, 8 or 9, for example 4, leads to a throw of the exception that LogMgr.newException
   * builds.
   */
  @Override
  public IDiffAnalyzer getAnalyzerFor(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext, IDiffNode pScope) {
    // Types de noeuds DOM
    switch (pNode.getType()) {
    case 1: // element
      return fElementAnalyzer;
    case 2: // attribut
      return fAttrAnalyzer;
    case 3: // texte
      return fTextAnalyzer;
    case 7: // processing instruction
      return fPIAnalyzer;
    case 8: // commentaire
      return fCommentAnalyzer;
    case 9: // document
      return fDocAnalyzer;
    default:
      throw LogMgr.newException("Node type unknown : " + pNode.getType());
    }
  }

  /**
   * Empty here, so pDiff is left exactly as the caller built it; subclasses can override it.
   */
  @Override
  public void adjustDiffOnChildren(IDiffNode pParent, List<IDifference> pDiff, int pFrom, int pTo, IDiffContext.IDiffContextInternal pContext) {
  }

  /**
   * Each call creates fresh analyzers for five roles and replaces anything the setters stored in
   * those fields.
   */
  public DiffSchemaDefault initDefault() {
    fDocAnalyzer = new DocumentAnalyzer();
    fElementAnalyzer = new EltHomonymAnalyzer();
    fTextAnalyzer = new TextAnalyzer();
    fCommentAnalyzer = new CommentAnalyzer();
    fAttrAnalyzer = new AttrAnalyzer();
    return this;
  }

  public IDiffAnalyzer getDocAnalyzer() {
    return fDocAnalyzer;
  }

  public IDiffAnalyzer getTextAnalyzer() {
    return fTextAnalyzer;
  }

  public IDiffAnalyzer getCommentAnalyzer() {
    return fCommentAnalyzer;
  }

  public IDiffAnalyzer getPIAnalyzer() {
    return fPIAnalyzer;
  }

  public IDiffAnalyzer getElementAnalyzer() {
    return fElementAnalyzer;
  }

  public IDiffAnalyzer getAttrAnalyzer() {
    return fAttrAnalyzer;
  }

  public void setDocAnalyzer(IDiffAnalyzer pDocAnalyzer) {
    fDocAnalyzer = pDocAnalyzer;
  }

  public void setTextAnalyzer(IDiffAnalyzer pTextAnalyzer) {
    fTextAnalyzer = pTextAnalyzer;
  }

  public void setCommentAnalyzer(IDiffAnalyzer pCommentAnalyzer) {
    fCommentAnalyzer = pCommentAnalyzer;
  }

  public void setPIAnalyzer(IDiffAnalyzer pPIAnalyzer) {
    fPIAnalyzer = pPIAnalyzer;
  }

  public void setElementAnalyzer(IDiffAnalyzer pElementAnalyzer) {
    fElementAnalyzer = pElementAnalyzer;
  }

  public void setAttrAnalyzer(IDiffAnalyzer pAttrAnalyzer) {
    fAttrAnalyzer = pAttrAnalyzer;
  }

}
