package eu.velvevo.wsp.wspsvc.responsibility;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.responsibility.IRespAspect;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Modification des responsabilités des utilisateurs impliqués sur un noeud.
 */
public abstract class RespActionBase {

  protected IWUnivers fUnivers;

  protected RespActionBase(IWUnivers pUnivers) {
    fUnivers = pUnivers;
  }

  /** Applique la modification aux responsabilités d'un noeud. */
  public abstract void execute(IRespAspect pResps) throws Exception;

  /** Ajoute pResps au compte pAccount (qui doit être un utilisateur connu). */
  protected void xAddResps(IRespAspect pResps, String pAccount, String... pRespsToAdd) throws Exception {
    // With nothing to add, the account is not even checked.
    if (pRespsToAdd == null || pRespsToAdd.length == 0) return;
    IUser vUser = fUnivers.getUserMgr().getUser(pAccount);
    if (vUser == null) throw LogMgr.newException("User '%s' unknown.", pAccount);
    pResps.updateInvolvedUser(vUser, pRespsToAdd, null);
  }

  /** Retire pRespsToRemove au compte pAccount s'il est impliqué (un compte sans plus aucune responsabilité n'est plus impliqué). */
  protected void xRemoveResps(IRespAspect pResps, String pAccount, String... pRespsToRemove) throws Exception {
    if (pRespsToRemove == null || pRespsToRemove.length == 0) return;
    IInvolvedUser vInvolved = pResps.getInvolvedUser(pAccount);
    // Removing from an account that is not involved is a no-op, with no check that the user
    // exists.
    if (vInvolved == null) return;
    List<String> vKept = new ArrayList<String>();
    String[] vCurrent = vInvolved.getUserResponsibilities();
    if (vCurrent != null) {
      for (String vResp : vCurrent) {
        boolean vRemoved = false;
        for (String vToRemove : pRespsToRemove) {
          // Example: current {"a","b"} with {"a"} to remove keeps {"b"}; removing {"a","b"} drops
          // the account entirely.
          if (vToRemove.equals(vResp)) vRemoved = true;
        }
        if (!vRemoved) vKept.add(vResp);
      }
    }
    // A null responsibility array also leaves vKept empty, so the account is removed.
    if (vKept.isEmpty()) pResps.removeInvolvedUser(pAccount);
    else vInvolved.setUserResponsibilities(vKept.toArray(new String[vKept.size()]));
  }
}
