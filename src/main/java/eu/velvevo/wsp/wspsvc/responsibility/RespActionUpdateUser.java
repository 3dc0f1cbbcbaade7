/*
 * Changes one account's responsibilities: the listed removals are applied first, then the
 * additions.
 */
package eu.velvevo.wsp.wspsvc.responsibility;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.feature.responsibility.IRespAspect;

/**
 * Ajoute et retire des responsabilités à un utilisateur.
 */
public class RespActionUpdateUser extends RespActionBase {

  protected String fUser;
  protected String[] fRespsToAdd;
  protected String[] fRespsToRemove;

  public RespActionUpdateUser(String pUser, String[] pRespsToAdd, String[] pRespsToRemove, IWUnivers pUnivers) {
    super(pUnivers);
    fUser = pUser;
    fRespsToAdd = pRespsToAdd;
    fRespsToRemove = pRespsToRemove;
  }

  @Override
  public void execute(IRespAspect pResps) throws Exception {
    // Because removal comes first, a responsibility in both arrays ends up kept. Null or empty
    // arrays return at once in the base methods. Adding to an unknown account throws.
    xRemoveResps(pResps, fUser, fRespsToRemove);
    xAddResps(pResps, fUser, fRespsToAdd);
  }
}
