package eu.velvevo.wsp.item;

import java.io.Writer;
import java.util.Iterator;

import org.xml.sax.ContentHandler;

/**
 * Un item complet : sa définition, ses attributs (liens, propriétés), ses problèmes de contenu et ses sous-items.
 */
public interface IItem extends IItemDef {

  /**
   * Attributes with the same name are each counted.
   */
  public int countAttrs() throws Exception;

  /** Premier attribut de nom pName, null si aucun. */
  public IItemAttr getFirstAttr(String pName) throws Exception;

  public Iterator<IItemAttr> getAttrs() throws Exception;

  /** Attributs de nom pName. */
  public Iterator<IItemAttr> getAttrs(String pName) throws Exception;

  /**
   * Ajoute un attribut.
   *
   * @param pType String, Ref, Date, Number, Xml ou Text.
   */
  public IItemAttr addAttr(String pType, String pName) throws Exception;

  /** Supprime les attributs de nom pName et retourne leur nombre. */
  public int removeAttr(String pName) throws Exception;

  /**
   * Returns the first problem with code pCode from the head of the list, or null when none
   * matches.
   */
  public IItemProblem getContentProblemByCode(String pCode);

  public Iterator<IItemProblem> getContentProblems() throws Exception;

  /** Problèmes de contenu puis problèmes des attributs. */
  @SuppressWarnings("rawtypes")
  public Iterator getAllProblems() throws Exception;

  /**
   * The returned problem may stay out of the list once the content problem limit has been reached.
   */
  public IItemProblem addContentError(String pCode, String pMessage, String pContent);

  public IItemProblem addContentWarning(String pCode, String pMessage, String pContent);

  public void removeContentProblems() throws Exception;

  /** Handler SAX relisant un item écrit par {@link #writeItem(Writer)}. */
  public ContentHandler createSaxHandler();

  /** Ecrit l'item en XML. */
  public void writeItem(Writer pWriter) throws Exception;

  /**
   * Ids and signatures are kept as pairs, and the signature must not be null.
   */
  public void addSubItem(String pId, String pSignature);

  /** Signature du sous-item pId, null si inconnu. */
  public String getSubItemSgn(String pId) throws Exception;

  /**
   * Ids and signatures alternate in the returned iterator.
   */
  public Iterator<String> getSubItems() throws Exception;

  /**
   * Counts id and signature pairs, so 6 stored strings give 3.
   */
  public int countSubItems() throws Exception;
}
