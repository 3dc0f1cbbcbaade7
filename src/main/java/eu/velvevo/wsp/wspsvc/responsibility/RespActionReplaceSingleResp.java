/*
 * Makes fResp held by a single account. It collects every other involved account holding it,
 * removes it from each, and then gives it to fSingleUser if one is set.
 */
package eu.velvevo.wsp.wspsvc.responsibility;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.responsibility.IRespAspect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Responsabilité tenue par un seul utilisateur : elle est retirée à tous les autres et donnée à pSingleUser (à personne si
 * pSingleUser est vide).
 */
public class RespActionReplaceSingleResp extends RespActionBase {

  protected String fResp;
  protected String fSingleUser;

  public RespActionReplaceSingleResp(String pResp, String pSingleUser, IWUnivers pUnivers) {
    super(pUnivers);
    fResp = pResp;
    fSingleUser = pSingleUser;
  }

  @Override
  public void execute(IRespAspect pResps) throws Exception {
    List<String> vHolders = new ArrayList<String>();
    Collection<IInvolvedUser> vInvolved = pResps.getInvolvedUsers();
    if (vInvolved != null) {
      for (IInvolvedUser vUser : vInvolved) {
        String[] vResps = vUser.getUserResponsibilities();
        // fSingleUser is skipped, so it never loses the responsibility. For example, with A and B
        // holding "r" and fSingleUser B, only A is collected, and B is then passed to xAddResps.
        if (vResps == null || vUser.getInvolvedAccount().equals(fSingleUser)) continue;
        for (String vResp : vResps) {
          if (vResp.equals(fResp)) vHolders.add(vUser.getInvolvedAccount());
        }
      }
    }
    // Holders are gathered first and removed afterwards, so the involved-user collection is not
    // changed while it is iterated.
    for (String vAccount : vHolders) xRemoveResps(pResps, vAccount, fResp);
    // A null or empty fSingleUser leaves nobody holding fResp. An unknown account makes xAddResps
    // throw after the removals are already done.
    if (fSingleUser != null && fSingleUser.length() > 0) xAddResps(pResps, fSingleUser, fResp);
  }
}
