package com.velvevo.src.helpers.base;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.paths.IPathResolverAspect;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import java.util.ArrayList;
import java.util.List;

/**
 * SrcNodeWrapper permet de créer un objet utilisateur jouant le rôle de sous représentation d'un autre
 * <code>ISrcNode</code>. Un <code>SrcNodeWrapper</code> est donc un filtre ou une décoration d'un autre
 * <code>ISrcNode</code>. Il prend en charge :
 * <ul>
 * <li>l'obtention des aspects atteignables via la méthode <code>getAspect</code>.</li>
 * <li>les méthodes d'accès à ses propriétés (nom, uri) et aux métadonnées du contenu (date, taille, type, ...)</li>
 * <li>le parcours de ses enfants, chacun étant créé via <code>xCreateSrcNode</code>.</li>
 * </ul>
 * </p>
 */
public abstract class SrcNodeWrapper extends SrcContentWrapper implements ISrcNode, IPathResolverAspect {

  /**
   * Création d'un <code>SrcNodeWrapper</code> à partir d'un <code>ISrcNode</code>.
   * 
   * @param pSubSource
   *          la représentation sur laquelle le filtrage s'accomplit
   */
  public SrcNodeWrapper(ISrcNode pSubSource) {
    super(pSubSource);
  }

  /**
   * Création d'un <code>SrcNodeWrapper</code> à partir d'un <code>ISrcContent</code> quelconque.
   * 
   * @param pSubSource
   *          l'objet que l'on souhaite filtrer sous la forme d'un <code>ISrcNode</code>
   */
  public SrcNodeWrapper(ISrcContent pSubSource) {
    // Any content is accepted, but getSubSrcNode casts it, so node lookups, name, URI and child
    // listing throw ClassCastException unless it is an ISrcNode.
    super(pSubSource);
  }

  @Override
  protected Object getAspectForThis(ISrcAspectDef pDefinition) {
    // Path resolution is answered by the wrapper itself, so the nodes it finds pass through
    // xCreateSrcNode.
    if (pDefinition == IPathResolverAspect.TYPE)
      return this;
    return super.getAspectForThis(pDefinition);
  }

  /**
   * Crée le node filtré correspondant à un <code>ISrcNode</code> de la représentation sous-jacente. Appelé par
   * toutes les méthodes de ce wrapper qui retournent des <code>ISrcNode</code>.
   * 
   * @param pNode
   *          l'<code>ISrcNode</code> de la représentation sous-jacente à filtrer.
   * @return l'<code>ISrcNode</code> filtré.
   */
  protected abstract ISrcNode xCreateSrcNode(ISrcNode pNode);

  /**
   * Cette méthode récupère directement l'<code>ISrcNode</code> filtré.
   * 
   * @return le <code>ISrcNode</code> que ce filtre représente.
   */
  public ISrcNode getSubSrcNode() {
    return (ISrcNode) fSubSrcContent;
  }

  /**
   * Content lookups resolve nodes, so their results always come back wrapped by xCreateSrcNode.
   */
  public ISrcContent findContentByPath(String pPath, boolean pFromFile) {
    return xCreateSrcNode(SrcFeaturePaths.findNodeByPath(getSubSrcNode(), pPath, pFromFile));
  }

  public ISrcContent findContentByUri(String pUri) {
    return xCreateSrcNode(getSubSrcNode().findNodeByUri(pUri));
  }

  public ISrcNode findNodeByPath(String pPath, boolean pFromFile) {
    return xCreateSrcNode(SrcFeaturePaths.findNodeByPath(getSubSrcNode(), pPath, pFromFile));
  }

  public ISrcNode findNodeChild(String pChildName) {
    return xCreateSrcNode(getSubSrcNode().findNodeChild(pChildName));
  }

  public ISrcNode findNodeByUri(String pUri) {
    return xCreateSrcNode(getSubSrcNode().findNodeByUri(pUri));
  }

  /**
   * Retourne le nom tel qu'il est connu par la sous-source.
   */
  public String getSrcName() {
    // The name and URI are the sub-node's, unchanged.
    return getSubSrcNode().getSrcName();
  }

  /**
   * Mappée sur la méthode <code>getSrcUri</code>.
   */
  public String hGetUri() {
    return getSrcUri();
  }

  /**
   * Retourne l'uri telle qu'elle est connue par la sous-source.
   */
  public String getSrcUri() {
    return getSubSrcNode().getSrcUri();
  }

  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
    // Fetches a fresh list from the sub-node rather than passing the caller's, so only wrapped
    // nodes ever reach pListToAppend.
    List<ISrcNode> vChList = getSubSrcNode().listChildrenNodes(null);
    // A null listing is returned as null, and the caller's list is then left untouched.
    if (vChList == null)
      return null;
    if (pListToAppend == null)
      pListToAppend = new ArrayList<>(vChList.size());
    // Children are appended after any entries already in the caller's list.
    for (int i=0;i<vChList.size();i++)
      pListToAppend.add(xCreateSrcNode(vChList.get(i)));
    return pListToAppend;
  }
}
