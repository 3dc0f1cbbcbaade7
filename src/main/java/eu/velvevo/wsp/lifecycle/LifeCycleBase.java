package eu.velvevo.wsp.lifecycle;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.wsp.item.IWspSrc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cycle de vie : états et transitions (dans l'ordre de leur déclaration), lus par {@link LifeCycleLoader}.
 */
public class LifeCycleBase {

  /** Evènement : mise à jour d'un noeud. */
  public static final String EVENT_TRIGGERONUPDATE = "triggerOnUpdate";

  /** Code de l'état retenu pour un état non déclaré. */
  public static final String STATE_UNKNOWN = "~unknown";

  /**
   * LinkedHashMap keeps declaration order, which getTransitionOnEvent relies on for the first
   * match. Redeclaring a code replaces the entry but keeps its first position.
   */
  protected Map<String, LcState> fStates = new LinkedHashMap<String, LcState>();

  protected Map<String, ILcTransition> fTransitions = new LinkedHashMap<String, ILcTransition>();

  /** Etat inconnu par défaut (sans surcharge), remplacé si le cycle déclare l'état "~unknown". */
  protected LcState fUnknownState = new LcState(STATE_UNKNOWN);

  public void addState(LcState pState) {
    // ~unknown is kept out of fStates, and a later declaration of it replaces the previous one.
    if (STATE_UNKNOWN.equals(pState.getCode())) fUnknownState = pState;
    else fStates.put(pState.getCode(), pState);
  }

  public void addTransition(ILcTransition pTransition) {
    fTransitions.put(pTransition.getCodeTransition(), pTransition);
  }

  /** L'état déclaré de code pCode, null s'il n'existe pas. */
  public LcState getState(String pCode) {
    // Always resolves, even if the cycle never declares ~unknown, so to="~unknown" is a valid end
    // state.
    if (STATE_UNKNOWN.equals(pCode)) return fUnknownState;
    return fStates.get(pCode);
  }

  /** L'état déclaré de code pCode, l'état inconnu sinon. */
  public LcState getStateOrUnknwn(String pCode) {
    // ~unknown is never in fStates, so it also falls through to fUnknownState here.
    LcState vState = fStates.get(pCode);
    return vState != null ? vState : fUnknownState;
  }

  /**
   * La transition pCodeTransition si elle est applicable à pNode, null sinon.
   *
   * @param pUser l'utilisateur qui la demande (null : l'utilisateur courant).
   */
  public ILcTransition getTransition(IWspSrc pNode, String pCodeTransition, IUser pUser) {
    if (pCodeTransition == null) return null;
    ILcTransition vTransition = fTransitions.get(pCodeTransition);
    if (vTransition == null || !vTransition.matchPreconditions(pNode, pUser)) return null;
    return vTransition;
  }

  /**
   * La première transition (ordre de déclaration) déclenchée par l'évènement pEvent et applicable à pNode, null si aucune.
   */
  public ILcTransition getTransitionOnEvent(String pEvent, IWspSrc pNode, IUser pUser) {
    for (ILcTransition vTransition : fTransitions.values()) {
      // Preconditions are evaluated only for transitions triggered by pEvent.
      if (vTransition.isTriggerOn(pEvent) && vTransition.matchPreconditions(pNode, pUser)) return vTransition;
    }
    return null;
  }
}
