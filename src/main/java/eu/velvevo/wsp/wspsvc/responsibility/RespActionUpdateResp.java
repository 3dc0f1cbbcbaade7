/*
 * Grants one responsibility to some accounts and takes it from others, working through both arrays
 * in order.
 */
package eu.velvevo.wsp.wspsvc.responsibility;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.feature.responsibility.IRespAspect;

/**
 * Donne une responsabilité à des utilisateurs et la retire à d'autres.
 */
public class RespActionUpdateResp extends RespActionBase {

  protected String fResp;
  protected String[] fUsersToAdd;
  protected String[] fUsersToRemove;

  public RespActionUpdateResp(String pResp, String[] pUsersToAdd, String[] pUsersToRemove, IWUnivers pUnivers) {
    super(pUnivers);
    fResp = pResp;
    fUsersToAdd = pUsersToAdd;
    fUsersToRemove = pUsersToRemove;
  }

  @Override
  public void execute(IRespAspect pResps) throws Exception {
    // Removals run before additions, so an account listed in both ends up holding fResp. A null
    // array is skipped, and an unknown account to add throws, stopping the remaining additions.
    if (fUsersToRemove != null) {
      for (String vUser : fUsersToRemove) xRemoveResps(pResps, vUser, fResp);
    }
    if (fUsersToAdd != null) {
      for (String vUser : fUsersToAdd) xAddResps(pResps, vUser, fResp);
    }
  }
}
