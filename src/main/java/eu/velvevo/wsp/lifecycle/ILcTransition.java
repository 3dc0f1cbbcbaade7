package eu.velvevo.wsp.lifecycle;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.wsp.item.IWspSrc;

/**
 * Transition d'un cycle de vie : fait passer un noeud d'un des états de départ vers l'état d'arrivée.
 */
public interface ILcTransition {

  /**
   * Key of the transition in LifeCycleBase and the code getTransition looks up. Adding a second
   * transition with the same code replaces the first.
   */
  public String getCodeTransition();

  /**
   * Résout les états de la transition dans son cycle de vie (appelé une fois tous les modules chargés).
   */
  public void initAndLink(LifeCycleBase pLifeCycle);

  /** Transition exécutée à chaque mise à jour d'un noeud dont elle satisfait les préconditions. */
  public boolean isTriggerOnUpdate();

  /** @return true si la transition est déclenchée par l'évènement pEvent (ex : "triggerOnScheduler"). */
  public boolean isTriggerOn(String pEvent);

  /**
   * @param pUser l'utilisateur qui demande la transition (null : l'utilisateur courant).
   * @return true si la transition est applicable au noeud pNode dans son état actuel.
   */
  public boolean matchPreconditions(IWspSrc pNode, IUser pUser);

  /**
   * Fait passer le noeud dans l'état d'arrivée de la transition.
   *
   * @param pUser l'utilisateur auteur du changement d'état (null : l'utilisateur courant).
   */
  public void executeTransition(IWspSrc pNode, IUser pUser);
}
