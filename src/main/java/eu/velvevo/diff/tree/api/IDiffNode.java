package eu.velvevo.diff.tree.api;

import com.velvevo.serializer.ISerializerHandler;

import eu.velvevo.commons.util.xml.SaxAttributes;
import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;

/**
 * Noeud d'un arbre de diff.
 */
public interface IDiffNode {
  /**
   * These values equal the org.w3c.dom.Node type codes, so a DOM getNodeType() result compares
   * directly.
   */
  static public final short TYPE_DOCUMENT  = 9;
  static public final short TYPE_ELEMENT   = 1;
  static public final short TYPE_TEXT      = 3;
  static public final short TYPE_COMMENT   = 8;
  static public final short TYPE_PI        = 7;
  static public final short TYPE_ATTRIBUTE = 2;

  /**
   * True for nodes built as base (B), false for candidate (C) nodes.
   */
  public boolean isBaseNode();

  public short getType();

  // ********** RELATIONS NODES

  /**
   * Remarque : soit un BNode, soit un CNode, selon le type de IDiffNode.
   */
  public IDiffNode getParent();

  /**
   * Position du noeud dans son parent.
   */
  public int getOffsetInParent();

  /**
   * Remarque : ne peut pas modifier le résultat, soit un IDiffBNode[], soit un
   * IDiffCNode[], selon le type de IDiffNode.
   */
  public IDiffNode[] getChildren();

  // ********** IDENTITIED NODE

  /**
   * Identité du noeud - Nom qualifié (qname) du noeud = prefixe:lnam.
   */
  public String getQName();

  /**
   * Identité du Noeud - Nom Local Element ou Attribut.
   */
  public String getLName();

  /**
   * Identité du Noeud - Namespace URI Element ou Attribut.
   */
  public String getNs();

  // ********** ATTRIBUTES NODE

  public IDiffNode[] getAttributes();

  /**
   * Attribut de namespace pNs et de nom local pLnam.
   */
  public IDiffNode getAttribute(String pNs, String pLnam);

  public String getAttrValue(String pNs, String pLnam);

  // ********** VALUE NODE

  public String getValue();

  // ********** NAVIGATION

  public IDiffNode getPrevSibling();

  public IDiffNode getNextSibling();
  
  // ********** Export XML
  
  public void toXml(ISerializerHandler pHandler, SaxAttributes pAttributes) throws Exception;
  // ********** ANALYSE

  public IDiffAnalyzer getAnalyzer(IDiffContext.IDiffContextInternal pContext);

  public void setAnalyzer(IDiffAnalyzer pAnalyzer);

  public IDiffScoreCalculator getTotalScoreCalculator(IDiffContext.IDiffContextInternal pContext);

  /**
   * Poids total des noeuds sous arbre.
   */
  public int getTotalScore(IDiffContext.IDiffContextInternal pContext);

  /**
   * Empreinte digitale du noeud.
   */
  public long getFingerPrint();

  /**
   * D is chosen by the caller and not checked. Reading data with a different type than was stored
   * fails with ClassCastException at the caller's assignment.
   */
  public <D> D getData(String pKey);

  /**
   * The same key used with getData returns this value.
   */
  public <D> void setData(String pKey, D pData);

  public boolean equalsName(IDiffNode pDiffNode);

  public boolean equalsDeep(IDiffNode pDiffNode);
}
