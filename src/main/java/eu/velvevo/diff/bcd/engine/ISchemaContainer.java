package eu.velvevo.diff.bcd.engine;

/**
 * Node of a schema tree. Each container groups analyzer matchers and sub-containers under one
 * composition kind.
 */
public interface ISchemaContainer {

  /**
   * Type « sequence » ou « alternative » ou « bag »
   */
  public enum EContainerType {
    sequence, alternative, bag;
  }
  
  /**
   * Tells how the children of this container are combined.
   */
  EContainerType getContainerType();

  /**
   * Ajoute un analyseur pour les noeuds de ce type.
   * 
   * @param pNodeType Le type du noeud à analyser (ex: Element,Attribute,Document,Comment,PI,...)
   */
  public void addAnalyzerMatcher(short pNodeType, boolean pDeep, DiffSchema.IAnalyzerMatcher pDiffMatcher);

  /**
   * Ajoute un sous-conteneur.
   */
  public ISchemaContainer addContainer(EContainerType pType);

}
