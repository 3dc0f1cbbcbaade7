/*
 * Finds the task rows linked to a set of user accounts, for a search run from a workspace node.
 * init stores three parameter functions, and search evaluates them into the account names, the
 * expansion options and the responsible filter. search then builds the set of users, optionally
 * adding each user's groups recursively or the users the browser lists for those accounts. It
 * opens one ActIt per user over the task reverse links of the user's record, merges these
 * iterators in natural order and wraps the result so only rows whose task belongs to the search's
 * workspace come out. init must run before search, since the fields are only set there.
 */
package eu.velvevo.wspodb.search.execexp;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.helpers.base.SrcNodeWrapper;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.act.TasksByUsers;
import com.velvevo.src.search.helpers.util.ObjectConverter;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserBrowser;
import eu.velvevo.commons.user.IUserGroupable;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.util.collections.ArrayUtils;
import eu.velvevo.commons.util.collections.CollectionUtil;
import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.wspodb.auth.IOdbUserAdapter;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.act.StatelessSrcAnnot;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.lib.act.ValueRevLinksAct;
import eu.velvevo.wspodb.wsp.src.OdbWspSrcNodeAbstract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TasksByUsersExecExp extends ActExecExpBase {

  /**
   * Evaluated in search and converted to a string array of user account names.
   */
  protected ISearchFunction fUsers;

  /**
   * Evaluated to a string list of expansion options; only "toGroups" and "toMembers" change the
   * search.
   */
  protected ISearchFunction fExpandUsers;

  /**
   * Evaluated to a string list of responsible accounts; a non-empty list triggers filterResps.
   */
  protected ISearchFunction fResps;

  public TasksByUsersExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public ActExecExpBase init(TasksByUsers pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
    super.init(pExp, pMakeContext);
    fUsers = pExp.getUsers();
    fExpandUsers = pExp.getExpandUsers();
    fResps = pExp.getResps();
    return this;
  }

  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) throws Exception {
    // The workspace aspect is first looked up on the source node itself.
    OdbWspSrcNodeAbstract vOdbWspNode = pContext.getSrcFrom().getAspect(OdbWspSrcNodeAbstract.ODBWSPSRCNODE_ASPECT_TYPE);
    // the search runs from a workspace node (WspSrcNodeRoot...) that wraps the ODB node, as in OdbWspDefinition.addEntry
    for (ISrcServer vSub = pContext.getSrcFrom(); vOdbWspNode == null && vSub instanceof SrcNodeWrapper; vOdbWspNode = vSub.getAspect(OdbWspSrcNodeAbstract.ODBWSPSRCNODE_ASPECT_TYPE)) vSub = ((SrcNodeWrapper) vSub).getSubSrcNode();
    IUserMgr vUserMgr = vOdbWspNode.getWspDefinition().getWspProvider().getRepository().getUniverse().getUserMgr();
    IUserBrowser vUserBrowser = vUserMgr.getAdapted(IUserBrowser.class);

    // Lecture des paramètres
    String[] vUsers = ObjectConverter.getStringList(this.fUsers.evaluate(pContext));
    String[] vExpandUsers = ObjectConverter.getStringList(this.fExpandUsers.evaluate(pContext));
    String[] vResps = ObjectConverter.getStringList(this.fResps.evaluate(pContext));

    // Calcul des users à chercher 
    boolean vExpandGroups = ArrayUtils.indexOf(vExpandUsers, "toGroups") >= 0;
    boolean vExpandMembers = ArrayUtils.indexOf(vExpandUsers, "toMembers") >= 0;
    List<Iterator<ISearchResultRow.ISearchResultRowInternal>> vIts;
    // La solution simple - pas besoin de mini union
    if (!vExpandGroups && !vExpandMembers) {
      vIts = new ArrayList<>(vUsers.length);
      for (String vAccount: vUsers) {
        IUser vUser = vUserMgr.getUser(vAccount);
        if (vUser != null) {
          IRecordStruct<IValue<?>> vRec = vUser.getAdapted(IOdbUserAdapter.class).getRecord();
          ValueRevLinksAct vRevLinks = vRec.getRevLinks(WspOdbTypes.REVLINKS_TASK);
          if (vRevLinks != null) {
            ActIt vActIt = new ActIt().initIterator(this, pContext, vRevLinks);
            // Only non-empty iterators are kept, so the size checks below count users that can
            // yield rows.
            if (!vActIt.isEmpty()) {
              vIts.add(vActIt);
            }
          }
        }
      }
    }
    // Décomposition du groupe en membres
    else {
      // Keyed by account, so a user reached several ways (listed directly, listed by the browser,
      // or as a group) gets a single iterator.
      Map<String, IUser> vMap = new HashMap<>();
      if (vExpandMembers) {
        // Every user the browser returns for the given accounts is added.
        Iterator<IUser> vIt = vUserBrowser.listUsers(null, vUsers, true);
        while (vIt.hasNext()) {
          IUser vUser = vIt.next();
          vMap.put(vUser.getAccount(), vUser);
        }
      }
      for (String vAccount: vUsers) {
        IUser vUser = vUserMgr.getUser(vAccount);
        if (vUser != null) {
          vMap.put(vUser.getAccount(), vUser);
          if (vExpandGroups) {
            // Adds the user's groups, and their groups in turn, into the same map.
            appendGroups(vUserMgr, vUser, vMap);
          }
        }
      }

      vIts = new ArrayList<>(vMap.size());
      for (IUser vUser: vMap.values()) {
        IRecordStruct<IValue<?>> vRec = vUser.getAdapted(IOdbUserAdapter.class).getRecord();
        ValueRevLinksAct vRevLinks = vRec.getRevLinks(WspOdbTypes.REVLINKS_TASK);
        if (vRevLinks != null) {
          ActIt vActIt = new ActIt().initIterator(this, pContext, vRevLinks);
          if (!vActIt.isEmpty()) {
            vIts.add(vActIt);
          }
        }
      }
    }

    Iterator<ISearchResultRow.ISearchResultRowInternal> vMergedIt;
    // Several iterators are combined by a sorted union in natural order, a single one is used as
    // is, and with none the search returns an empty iterator before any filter runs.
    if (vIts.size() > 1) {
      vMergedIt = CollectionUtil.newUnionSortedIterator(vIts, getNaturalOrder());
    } else if (vIts.size() == 1) {
      vMergedIt = vIts.get(0);
    } else {
      return CollectionUtil.EMPTY_ITERATOR;
    }
    
    // Filtre spécifique
    if (vResps.length  > 0) {
      filterResps(vMergedIt, vResps);
    }
    
    return filterWsp(vMergedIt, vOdbWspNode.getWspDefinition().getWspRid());
  }

  protected void filterResps(Iterator<ISearchResultRow.ISearchResultRowInternal> pMergedIt, String[] pResps) {
    throw new ScException("TODO");
    
  }
  
  /**
   * The returned iterator buffers the next accepted row in fNext; hasNext pulls source rows until
   * one's task has a workspace owner link equal to pWspRid, and returns false when the source runs
   * out.
   */
  protected Iterator<ISearchResultRow.ISearchResultRowInternal> filterWsp(Iterator<ISearchResultRow.ISearchResultRowInternal> pSubIt, ORID pWspRid) throws Exception {
    return new IteratorBufferedNextBase<ISearchResultRow.ISearchResultRowInternal>() {
      @Override
      public boolean hasNext() {
        if (fNext != null) {
          return true;
        } else {
          while (pSubIt.hasNext()) {
            fNext = pSubIt.next();
            // A row whose aspect, task or owner lookup throws is logged and dropped, and the scan
            // goes on with the next row.
            try {
              if (pWspRid.equals(((StatelessSrcAnnot) fNext.getSrcContent().getAspect(StatelessSrcNode.STATELESSSRCNODE_ASPECT_TYPE)).getValueTask().getWspOwner().getLinkedId())) {
                return true;
              }
            } catch (Exception e) {
              LogMgr.publishException(e);  
            }
            fNext = null;
          }
          return (fNext != null);
        }
      }
    };
  }
  
  /**
   * Recursion happens only when put returns null, meaning the group was new, so cycles stop.
   * Example: user A is in G1, G1 in G2, and G2 in G1; the map ends with G1 and G2 added, and the
   * second visit to G1 does not recurse.
   */
  protected void appendGroups(IUserMgr pUserMgr, IUser pUser, Map<String, IUser> pMap) throws Exception {
    for (String vGroupAccount: pUser.getAdapted(IUserGroupable.class).getGroups()) {
      IUser vGroup = pUserMgr.getUser(vGroupAccount);
      if (vGroup != null) {
        if (pMap.put(vGroup.getAccount(), vGroup) == null) {
          appendGroups(pUserMgr, vGroup, pMap);
        }
      }
    }
  }

  /**
   * A percer pour renvoyer un prédicat !
   */
  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
    throw new ScException("TODO !!");
  }

}
