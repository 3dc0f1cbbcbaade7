package eu.velvevo.wsp.lifecycle;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.act.IAct;
import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.responsibility.IRespAspect;

import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Etat d'un cycle de vie. Un état peut fixer le stade des activités (tâches) qui l'atteignent et
 * surcharger les rôles des utilisateurs sur les noeuds dans cet état, éventuellement selon leurs
 * responsabilités sur le noeud.
 */
public class LcState {

  /** Surcharge de rôles : rôles ajoutés / retirés, pour tous ou pour les détenteurs d'une des responsabilités. */
  public static class RolesOverride {
    /** Responsabilités requises (null : tout utilisateur). */
    protected String[] fResps;
    /**
     * Null means nothing to add or nothing to remove.
     */
    protected String[] fAddRoles;
    protected String[] fRemoveRoles;

    public RolesOverride(String[] pResps, String[] pAddRoles, String[] pRemoveRoles) {
      fResps = pResps;
      fAddRoles = pAddRoles;
      fRemoveRoles = pRemoveRoles;
    }

    /**
     * Without responsibilities every user matches, even a null one. With them, a null user never
     * matches.
     */
    protected boolean match(ISrcContent pNode, IUser pUser) {
      if (fResps == null) return true;
      return LcState.hasOneResp(pNode, pUser, fResps);
    }

    protected void apply(RolesSet pSetToUpdate) {
      // Removals run before additions, so a role listed in both remove and add ends up present.
      if (fRemoveRoles != null) {
        for (String vRole : fRemoveRoles) pSetToUpdate.remove(vRole);
      }
      if (fAddRoles != null) {
        // RolesSet.add retire les autres rôles du même groupe.
        for (String vRole : fAddRoles) pSetToUpdate.add(vRole);
      }
    }
  }

  protected String fCode;

  protected String fTitle;

  /** Stade des activités dans cet état (null : inchangé). */
  protected IAct.ActStage fActStage;

  /**
   * Stays null until the first addRolesOverride, and overrideRoles returns at once in that case.
   */
  protected List<RolesOverride> fRolesOverrides = null;

  public LcState(String pCode) {
    fCode = pCode;
  }

  public String getCode() {
    return fCode;
  }

  public String getTitle() {
    return fTitle;
  }

  public void setTitle(String pTitle) {
    fTitle = pTitle;
  }

  public IAct.ActStage getActStage() {
    return fActStage;
  }

  public void setActStage(IAct.ActStage pActStage) {
    fActStage = pActStage;
  }

  public void addRolesOverride(RolesOverride pOverride) {
    if (fRolesOverrides == null) fRolesOverrides = new ArrayList<RolesOverride>();
    fRolesOverrides.add(pOverride);
  }

  /**
   * Applique à pSetToUpdate (rôles de l'utilisateur courant sur pNode) les surcharges de cet état, dans l'ordre de leur
   * déclaration.
   */
  public void overrideRoles(ISrcContent pNode, RolesSet pSetToUpdate) {
    if (fRolesOverrides == null) return;
    // The user comes from the current thread, not from a parameter.
    IUser vUser = ThreadUser.getUser();
    // Overrides apply in declaration order, so a later one can remove a role an earlier one added.
    for (RolesOverride vOverride : fRolesOverrides) {
      if (vOverride.match(pNode, vUser)) vOverride.apply(pSetToUpdate);
    }
  }

  /**
   * @return true si pUser détient sur pNode au moins une des responsabilités pResps.
   */
  public static boolean hasOneResp(ISrcContent pNode, IUser pUser, String[] pResps) {
    if (pUser == null) return false;
    // A node without the responsibility aspect, or a user not involved in it, holds no
    // responsibility.
    IRespAspect vResps = pNode.getAspect(IRespAspect.TYPE);
    if (vResps == null) return false;
    IInvolvedUser vInvolved = vResps.getInvolvedUser(pUser.getAccount());
    if (vInvolved == null) return false;
    String[] vUserResps = vInvolved.getUserResponsibilities();
    if (vUserResps == null) return false;
    // Returns true on the first common code, compared exactly and case-sensitively. Example:
    // pResps {author, reviewer} and user responsibilities {reviewer} give true. An empty pResps
    // gives false.
    for (String vResp : pResps) {
      for (String vUserResp : vUserResps) {
        if (vResp.equals(vUserResp)) return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return "LcState[" + fCode + "]";
  }
}
