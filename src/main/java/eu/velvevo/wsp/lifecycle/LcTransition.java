package eu.velvevo.wsp.lifecycle;

import com.velvevo.src.act.IAct;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.wsp.item.IWspSrc;

import java.util.HashSet;
import java.util.Set;

/**
 * Transition déclarée par un élément &lt;transition&gt; d'un cycle de vie (voir {@link LifeCycleLoader}).
 */
public class LcTransition implements ILcTransition {

  /** Etat de départ désignant un noeud sans état. */
  public static final String STATE_NONE = "~none";

  protected String fCode;

  protected String fTitle;

  /** Codes des états de départ (null : depuis tout état, y compris aucun). */
  protected String[] fFromCodes;

  protected String fToCode;

  /** Responsabilités dont l'utilisateur doit détenir au moins une sur le noeud (null : aucune condition). */
  protected String[] fResps;

  /** Evènements déclencheurs (ex : triggerOnUpdate, triggerOnScheduler). */
  protected Set<String> fTriggers = new HashSet<String>();

  // Résolus par initAndLink.
  protected Set<String> fFromSet = null;
  protected LcState fTo;

  public LcTransition(String pCode, String[] pFromCodes, String pToCode) {
    fCode = pCode;
    fFromCodes = pFromCodes;
    fToCode = pToCode;
  }

  @Override
  public String getCodeTransition() {
    return fCode;
  }

  public String getTitle() {
    return fTitle;
  }

  public void setTitle(String pTitle) {
    fTitle = pTitle;
  }

  public void setResps(String[] pResps) {
    fResps = pResps;
  }

  public void addTrigger(String pEvent) {
    fTriggers.add(pEvent);
  }

  public LcState getToState() {
    return fTo;
  }

  /**
   * Un état inconnu du cycle de vie est signalé (l'état d'arrivée inconnu rend la transition inapplicable).
   */
  @Override
  public void initAndLink(LifeCycleBase pLifeCycle) {
    // With no from list, fFromSet stays null and any state, including none, is accepted.
    if (fFromCodes != null) {
      fFromSet = new HashSet<String>();
      for (String vCode : fFromCodes) {
        // ~none is a pseudo-state and is never declared.
        if (!STATE_NONE.equals(vCode) && pLifeCycle.getState(vCode) == null) {
          LogMgr.publishException("Life cycle transition '%s': start state '%s' is not declared.", ILogMsg.LogType.Warning, fCode, vCode);
        }
        // An undeclared start code is still kept after the warning, so a node actually in that
        // state still matches.
        fFromSet.add(vCode);
      }
    }
    fTo = pLifeCycle.getState(fToCode);
    // This is only logged, so loading goes on. With fTo null, matchPreconditions returns false and
    // executeTransition throws.
    if (fTo == null) LogMgr.publishException("Life cycle transition '%s': end state '%s' is not declared.", ILogMsg.LogType.Error, fCode, fToCode);
  }

  @Override
  public boolean isTriggerOnUpdate() {
    return fTriggers.contains(LifeCycleBase.EVENT_TRIGGERONUPDATE);
  }

  @Override
  public boolean isTriggerOn(String pEvent) {
    return fTriggers.contains(pEvent);
  }

  @Override
  public boolean matchPreconditions(IWspSrc pNode, IUser pUser) {
    // Also false before initAndLink has run, since fTo is still null then.
    if (fTo == null || pNode == null) return false;
    if (fFromSet != null) {
      ILifeCycleAspect vLc = pNode.getAspect(ILifeCycleAspect.TYPE);
      if (vLc == null) return false;
      // Example: a state of "" is looked up as ~none, so from="~none" accepts it.
      String vState = vLc.getLcState();
      // Sans état : null, ou "" pour un noeud en base (StatelessSrcNode.getLcState).
      if (!fFromSet.contains(vState == null || vState.length() == 0 ? STATE_NONE : vState)) return false;
    }
    if (fResps != null) {
      if (!LcState.hasOneResp(pNode, pUser != null ? pUser : ThreadUser.getUser(), fResps)) return false;
    }
    return true;
  }

  /**
   * Met à jour l'état du noeud (date : maintenant, auteur : pUser) puis, si l'état d'arrivée le fixe, le stade de l'activité.
   */
  @Override
  public void executeTransition(IWspSrc pNode, IUser pUser) {
    if (fTo == null) throw LogMgr.newException("Life cycle transition '%s' has no end state.", fCode);
    // Preconditions are not checked here. A caller that needs them calls matchPreconditions first.
    ILifeCycleAspect vLc = pNode.getAspect(ILifeCycleAspect.TYPE);
    if (vLc == null) throw LogMgr.newException("Node '%s' has no life cycle.", pNode.getSrcUri());
    IUser vUser = pUser != null ? pUser : ThreadUser.getUser();
    // With no user at all, the author account is null.
    vLc.updateLc(fTo.getCode(), System.currentTimeMillis(), vUser != null ? vUser.getAccount() : null);
    IAct.ActStage vStage = fTo.getActStage();
    if (vStage != null) {
      IAct vAct = pNode.getAspect(IAct.TYPE);
      // setActStage is called only when the stage actually changes. A node without an activity
      // aspect gets only the state change.
      if (vAct != null && vAct.getActStage() != vStage) vAct.setActStage(vStage);
    }
  }

  @Override
  public String toString() {
    return "LcTransition[" + fCode + " -> " + fToCode + "]";
  }
}
