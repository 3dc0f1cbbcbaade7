package eu.velvevo.orient.recordstruct;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;

public interface IValue<T> extends IAdaptable {

  /** Retourne le struct à partir duquel la value a été créé (certains structs ne le permettent pas) */
  IStruct getStruct();

  /**
   * The plain Java object carried by this value.
   */
  T getPojo();

  /**
   * Méthode qui crée une valeur mutable à partir d'une valeur ro.
   */
  <RET extends IValue<T>> RET copy(IValueOwnerAware pNewOwner, CopyObjective pCopyObjective);

  /**
   * Enumérations des objectifs par lequel la copie est fait
   * 
   * forMove => supprimer les rev-links
   * forDuplicate => le docptr va conserver le rev-links
   */
  public enum CopyObjective {
    /**
     * The copy drops rev-links.
     */
    forMove,
    /**
     * The copy keeps rev-links on the document pointer.
     */
    forDuplicate
  }

  <RET extends IValue<T>> RET copyFrom(IValue<?> pSourceToCopy, CopyObjective pCopyObjective);

  /**
   * Action à effectuer lorsqu'une IValue est persisté.
   * 
   * @param pEvent
   *          - le type de persist
   * @param pRecordOwner
   *          - le record propriétaire
   * @param pInternal
   *          - persist interne ?
   */
  void onPersist(PersistEvent pEvent, IRecordStruct<?> pRecordOwner, boolean pInternal);

  /** Attache un value déjà instancié à son propriétaire */
  <RET extends IValue<T>> RET attach(IValueOwnerAware pValueOwner);

  /** Ecrit dans le writer, le value en tenant compte ou non du name de la propriété. */
  void writeValue(IStructWriter pWriter);

  /**
   * The Result returned decides whether the walk goes on, skips children or stops.
   */
  IValueVisitor.Result accept(IValueVisitor pVisitor);

  /**
   * quand cet evenement se produit la valeur est marquée comme detachée. Elle n'est plus reliée à un document Orient et devient une simple
   * valeur de mémoire vive.
   */
  public static final String EVENT_DETACH = "detach";

  /**
   * Permet un évènement spécifique qui dépend de la valeur.
   *
   * @param pEvenType
   *          type de l'évènement
   * @param pGoDownInNotManagedValues
   *          descendre dans les valeurs non gérées
   * @param pRespectAttachObjective
   *          respecter l'objectif d'attachement
   * @param pArgument
   *          argument de l'évènement
   */
  void onEvent(String pEvenType, boolean pGoDownInNotManagedValues, boolean pRespectAttachObjective, Object pArgument);

  /**
   * onNextStep marks values registered through addValueOnNextStepPersist.
   */
  public enum PersistEvent {
    onCreate, onUpdate, onDelete, onNextStep
  }

}
