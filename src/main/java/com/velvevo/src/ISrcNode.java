package com.velvevo.src;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.helpers.util.SrcNodeNull;

import eu.velvevo.commons.security.PermApplyOn;

import java.util.List;

/**
 * Noeud d'une source : un contenu (<code>ISrcContent</code>) identifié par une uri, capable de retrouver les
 * autres noeuds de sa source (par uri, par nom d'enfant) et de lister ses enfants. Un noeud est aussi le serveur
 * (<code>ISrcServer</code>) des contenus de sa source.
 * <p>
 * L'uri de la racine est la chaîne vide ; celle d'un enfant est l'uri du parent suivie de '/' et du nom de l'enfant.
 * </p>
 */
public interface ISrcNode extends ISrcContent, ISrcServer {

  /**
   * Bijection only, so 0 rights are checked. ISrcNode extends ISrcContent, so isUsableAs lets this
   * definition stand for ISrcContent.TYPE, but not the reverse.
   */
  public static final ISrcAspectDef<ISrcNode> TYPE = new SrcAspectDef<ISrcNode>(ISrcNode.class, SrcAspectDef.FLAG_BIJECTION);

  /** Noeud inexistant (status -1), retourné par les recherches qui ne trouvent rien. */
  public static final ISrcNode NULL = new SrcNodeNull();

  /** Type d'objet auquel s'appliquent les permissions sur les noeuds (voir <code>Node_Perms</code>). */
  public static final PermApplyOn PERM_APPLY_ON = new PermApplyOn("srcNode");

  /** Uri de ce noeud dans sa source. */
  public String getSrcUri();

  /** Nom de ce noeud (dernier segment de son uri). */
  public String getSrcName();

  /** Recherche un contenu de la source de ce noeud par son uri. */
  @Override
  public ISrcContent findContentByUri(String pUri);

  /** Recherche un noeud de la source de ce noeud par son uri. Ne retourne jamais null (voir <code>NULL</code>). */
  public ISrcNode findNodeByUri(String pUri);

  /** Retourne le noeud enfant de ce nom (existant ou non). */
  public ISrcNode findNodeChild(String pChildName);

  /**
   * Liste les noeuds enfants.
   * 
   * @param pListToAppend liste à compléter ou null.
   * @return la liste complétée ou null si ce noeud ne peut avoir d'enfant.
   */
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend);

}
