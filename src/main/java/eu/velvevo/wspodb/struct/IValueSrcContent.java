package eu.velvevo.wspodb.struct;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValueExtendable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.link.IValueLink;

import java.util.Iterator;
import java.util.Map;

/**
 * Les values de structure de contenu arbitraire servent à :
 * <ul>
 * <li>Stocker le contenu s'il a un {@link IValueSrcContent#getContent()}</li>
 * <li>Avoir des enfants nommés</li>
 * </ul>
 *
 * @param <T>
 */
public interface IValueSrcContent<T> extends IValueExtendable<T>, IValueOwnerAware {

  //-- Le nom d'une Value Content dans sa parent extendable
  String getContentName();

  void setContentName(String pName);


  //-- Statut du contenu
  int getContentStatus();

  boolean isPhantomNode();

  void setContentStatus(int pMode);

  //-- Date de derniere modif
  long getLastModif();

  /**
   * Takes no argument, unlike setLastModif, which receives an explicit time.
   */
  void updateLastModif();

  void setLastModif(long pRootLastModif);

  //--- Derniere date totale de l'arbre (sous ce noeud)
  long getTreeLastModif();


  //-- Derniere user modif
  String getLastUser();

  void setLastUser(String pLastUser);

  //--- Content
  long getContentSize();

  String getContentType();

  /**
   * May give nothing when no content is stored; getOrCreateContent always gives a blob.
   */
  ValueBlob getContent();

  ValueBlob getOrCreateContent();

  void resetContent();

  //--- Children
  IValueSrcContent<?> getChild(String pName);

  Iterator<IValueSrcContent<?>> getChildrenIterator();

  Map<String, IValueLink> getChildrenLinkMap();

  /**
   * The struct is only needed when the child has to be created.
   */
  IValueSrcContent<?> getOrCreateChild(String pName, IStruct<IValueSrcContent<?>> pNodeStruct);

  IValueSrcContent<?> putChild(String pName, IValueSrcContent<?> f);

  /**
   * Reports the result as a boolean; removeChild returns a child value instead.
   */
  boolean deleteChild(String pName);

  IValueSrcContent<?> removeChild(String pName);

}
