package eu.velvevo.wsp.item;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.wsp.objecttype.IItemType;

/**
 * Noeud source d'un atelier (l'atelier, un espace, un item ou une ressource d'item).
 */
public interface IWspSrc extends ISrcNode {

  /** Nature d'un noeud d'atelier. */
  public static enum WspNodeType {
    /**
     * The workspace itself, a space, an item, or a resource of an item.
     */
    wsp, space, item, resource
  }

  /**
   * Only this aspect type is declared with FLAG_BIJECTION.
   */
  public static final ISrcAspectDef<IWspSrc> WSPSRC_ASPECT_TYPE = new SrcAspectDef<IWspSrc>(IWspSrc.class, SrcAspectDef.FLAG_BIJECTION);

  public static final ISrcAspectDef<IHWorkspace> WORKSPACE_ASPECT_TYPE = new SrcAspectDef<IHWorkspace>(IHWorkspace.class);

  public static final ISrcAspectDef<IItemDef> ITEMDEF_ASPECT_TYPE = new SrcAspectDef<IItemDef>(IItemDef.class);

  public static final ISrcAspectDef<IItem> ITEM_ASPECT_TYPE = new SrcAspectDef<IItem>(IItem.class);

  public static final ISrcAspectDef<IItemType> ITEMTYPE_ASPECT_TYPE = new SrcAspectDef<IItemType>(IItemType.class);

  /**
   * Tells which of the four node natures this node has.
   */
  public WspNodeType getWspNodeType();

  /** L'atelier de ce noeud. */
  public IHWorkspace getWorkspace();

  /** Le noeud source sous-jacent (stockage) que ce noeud d'atelier enveloppe. */
  public ISrcNode getSubSrcNode();
}
