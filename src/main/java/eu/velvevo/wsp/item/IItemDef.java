package eu.velvevo.wsp.item;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.wsp.objecttype.IItemType;

/**
 * Définition d'un item d'un atelier : son uri, son identifiant, son type, son titre, sa signature et son statut.
 */
public interface IItemDef {

  /** Uri d'item non définie (constante comparée par référence). */
  public static final String URI_NULL = "";

  /** Uri de l'item dans l'atelier. */
  public String getSrcUri();

  /** Synonyme de {@link #getSrcUri()}. */
  public String getUri();

  /** Identifiant (srcId) de l'item. */
  public String getSrcId();

  /** Uri de l'item qui définit le type de cet item ({@link #URI_NULL} si aucun type). */
  public String getUriSs();

  /**
   * Item writes the status as text and reads it back as a short.
   */
  public int getStatus();

  public String getTitle();

  public IItemType getItemType();

  /** Signature de l'item : la sienne si définie, sinon celle de son type. */
  public String getSignature();

  public IHWorkspace getWorkspace();

  /** Le noeud source de l'item dans l'atelier. */
  public IWspSrc getSrcNode();

  /** Code de l'item, déduit de son uri. */
  public String hGetCode();

  public void setSrcUri(String pSrcUri);

  public void setSrcId(String pSrcId);

  public void setStatus(int pStatus);

  public void setSrcNode(IWspSrc pSrcNode);

  /**
   * In Item this also sets getUriSs() to the type holder's uri, or to URI_NULL when the type is
   * null.
   */
  public void setItemType(IItemType pItemType);

  public void setTitle(String pTitle);

  /**
   * With a null signature, getSignature falls back to the type's signature.
   */
  public void setSignature(String pSgn);
}
