/*
 * Filters search rows by the responsibilities that users hold on each row's source node. init
 * stores the users, expandUsers and responsibilities functions of a Responsibilities expression,
 * and match builds a RespsPredicate from them. The predicate evaluates its settings once, then for
 * each row reads the node's responsibility aspect. It returns the expression's match value when a
 * selected user holds a listed responsibility, and the negation otherwise.
 */
package eu.velvevo.wspodb.search.execexp;

import com.velvevo.src.ISrcServer;
import com.velvevo.src.helpers.base.SrcNodeWrapper;
import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.responsibility.IRespAspect;
import com.velvevo.src.search.ISearchContext.ISearchContextInternal;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExecutor.IMakeExecutableExpContext;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow.ISearchResultRowInternal;
import com.velvevo.src.search.exp.Responsibilities;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ObjectConverter;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserBrowser;
import eu.velvevo.commons.user.IUserGroupable;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.util.collections.ArrayUtils;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.wspodb.wsp.src.OdbWspSrcNodeAbstract;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ResponsibilitiesExecExp extends ExecutableExpBase {

  public class RespsPredicate implements ISearchPredicate {


    protected boolean fResultAttempted;
    protected String[] fUserList;
    protected boolean fExpandToGroups;
    protected boolean fExpandToMembers;
    protected String[] fRespList;

    /**
     * The expandUsers and responsibilities functions must have a zero cost hint or construction
     * throws. The user list is computed here only when its function also has a zero cost hint;
     * otherwise getUsers evaluates it again for each row with that row's context.
     */
    public RespsPredicate(boolean pResultAttempted, ISearchContextInternal pContext) throws Exception {
      fResultAttempted = pResultAttempted;
      if (fExpandUsers.getCostFuncHint() > 0) {
        throw new ScException("Dynamic function for 'expandUsers' property not allowed");
      }
      String[] vExpandUsers = ObjectConverter.getStringList(fExpandUsers.evaluate(pContext));
      // For example, an expandUsers value of ["toGroups"] sets only fExpandToGroups.
      fExpandToGroups = ArrayUtils.indexOf(vExpandUsers, "toGroups") >= 0;
      fExpandToMembers = ArrayUtils.indexOf(vExpandUsers, "toMembers") >= 0;
      if (fUsers.getCostFuncHint() == 0) {
        fUserList = getUsers(pContext);
      }
      if (fResps.getCostFuncHint() > 0) {
        throw new ScException("Dynamic function for 'resposibilities' property not allowed");
      }
      fRespList = ObjectConverter.getStringList(fResps.evaluate(pContext));
    }

    /**
     * Returns the list computed in the constructor when there is one. A null result means accounts
     * were listed but none resolved to a user.
     */
    protected String[] getUsers(ISearchContextInternal pContext) throws Exception {
      if (fUserList != null) {
        return fUserList;
      }
      String[] vUsers = ObjectConverter.getStringList(fUsers.evaluate(pContext));
      if (fExpandToGroups || fExpandToMembers) {
        // On fait simple et brutal. Pour chacun des users, on récupère le user et ses parents de manière récursive
        OdbWspSrcNodeAbstract vOdbWspNode = pContext.getSrcFrom().getAspect(OdbWspSrcNodeAbstract.ODBWSPSRCNODE_ASPECT_TYPE);
        // the search runs from a workspace node (WspSrcNodeRoot...) that wraps the ODB node, as in OdbWspDefinition.addEntry
        for (ISrcServer vSub = pContext.getSrcFrom(); vOdbWspNode == null && vSub instanceof SrcNodeWrapper; vOdbWspNode = vSub.getAspect(OdbWspSrcNodeAbstract.ODBWSPSRCNODE_ASPECT_TYPE)) vSub = ((SrcNodeWrapper) vSub).getSubSrcNode();
        // The user manager comes from the workspace node, which is found by unwrapping
        // SrcNodeWrapper layers until one exposes the workspace aspect.
        IUserMgr vUserMgr = vOdbWspNode.getWspDefinition().getWspProvider().getRepository().getUniverse().getUserMgr();
        IUserBrowser vUserBrowser = vUserMgr.getAdapted(IUserBrowser.class);
        // Map qui accumule tous les users, membres et parents trouvés
        Map<String, IUser> vMap = new HashMap<String, IUser>();
        // Keying by account means a user reached both here and through the loop below is kept
        // once.
        if (fExpandToMembers) {
          // Ajout des membres des users listés
          Iterator<IUser> vIt = vUserBrowser.listUsers(null, vUsers, true);
          while (vIt.hasNext()) {
            IUser vUser = vIt.next();
            vMap.put(vUser.getAccount(), vUser);
          }
        }
        // Boucle sur les userList
        for (String vAccount : vUsers) {
          // Accounts the manager cannot resolve are dropped; with toGroups, every ancestor group
          // of a resolved user is added too.
          IUser vUser = vUserMgr.getUser(vAccount);
          if (vUser != null) {
            vMap.put(vUser.getAccount(), vUser);
            if (fExpandToGroups) {
              appendGroups(vUserMgr, vUser, vMap);
            }
          }
        }
        // An empty input list skips this check and stays empty, which match treats as "any
        // involved user".
        if (vMap.isEmpty() && vUsers.length > 0) {
          // None of the listed accounts resolved to a user: nothing can match.
          return null;
        }
        // The keys come out in HashMap order, not the input order.
        vUsers = vMap.keySet().toArray(new String[vMap.keySet().size()]);
      }
      return vUsers;
    }

    /**
     * Ajout récursif des groupes parents de pUser (s'ils existent) dans la map pMap (sauf l'user pUser)
     * 
     * @param pUserMgr
     * @param pUser
     * @param pMap
     * @throws Exception
     */
    protected void appendGroups(IUserMgr pUserMgr, IUser pUser, Map<String, IUser> pMap) throws Exception {
      // Recursion happens only when put returns null, meaning the group was not yet in the map.
      // Cycles and shared ancestors are therefore walked once: with A in G1, G1 in G2 and G2 in
      // G1, the walk adds G1 and G2, then stops when G1 is met again.
      for (String vGroupAccount : pUser.getAdapted(IUserGroupable.class).getGroups()) {
        IUser vGroup = pUserMgr.getUser(vGroupAccount);
        if (vGroup != null && pMap.put(vGroup.getAccount(), vGroup) == null) {
          appendGroups(pUserMgr, vGroup, pMap);
        }
      }
    }

    @Override
    public boolean match(ISearchResultRowInternal pEntry) {
      try {
        // A node without a responsibility aspect counts as a non-match.
        IRespAspect vRespAspect = pEntry.getSrcNode().getAspect(IRespAspect.TYPE);
        if (vRespAspect == null) {
          return !fResultAttempted;
        }
        String[] vUsers = getUsers(pEntry.getContext());
        if (vUsers == null) {
          return !fResultAttempted;
        }
        // With no users given, a listed responsibility held by any involved user is enough.
        if (vUsers.length == 0) {
          for (IInvolvedUser vInvolvedUser : vRespAspect.getInvolvedUsers()) {
            for (String vResp : fRespList) {
              if (ArrayUtils.indexOf(vInvolvedUser.getUserResponsibilities(), vResp) >= 0) {
                return fResultAttempted;
              }
            }
          }
        } else {
          // Stops at the first listed user who holds any listed responsibility.
          for (String vUser : vUsers) {
            IInvolvedUser vInvolvedUser = vRespAspect.getInvolvedUser(vUser);
            if (vInvolvedUser != null) {
              for (String vResp : fRespList) {
                if (ArrayUtils.indexOf(vInvolvedUser.getUserResponsibilities(), vResp) >= 0) {
                  return fResultAttempted;
                }
              }
            }
          }
        }
        return !fResultAttempted;
      } catch (Exception e) {
        // match cannot declare checked exceptions, so they are wrapped.
        throw TunneledException.wrap(e);
      }
    }

    @Override
    public int getCostHint() {
      // For example, both expand options with a zero-cost users function give 9 + 3 + 3 + 0 = 15.
      return 9 + (fExpandToGroups ? 3 : 0) + (fExpandToMembers ? 3 : 0) + fUsers.getCostFuncHint();
    }

  }

  public ResponsibilitiesExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  protected ISearchFunction fUsers;
  protected ISearchFunction fExpandUsers;
  protected ISearchFunction fResps;

  /**
   * Must run before match, which reads these functions.
   */
  public ISearchExecutableExp init(Responsibilities pExp, IMakeExecutableExpContext pMakeContext) {
    fUsers = pExp.getUsers();
    fExpandUsers = pExp.getExpandUsers();
    fResps = pExp.getResps();
    return this;
  }

  @Override
  public ISearchPredicate match(ISearchContextInternal pContext) throws Exception {
    // matchValue becomes fResultAttempted: when it is true, matching rows pass, and when it is
    // false, the result is inverted.
    return new RespsPredicate(matchValue(), pContext);
  }

}
