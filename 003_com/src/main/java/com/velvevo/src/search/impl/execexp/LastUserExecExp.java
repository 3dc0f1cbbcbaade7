/*
 * Filters result rows on the user who last modified each row's source content, checking that user
 * against a list computed from a search function. match creates a LastUserPredicate that expects
 * either membership or non-membership, according to matchValue(). When the function's cost hint is
 * 0, the list is evaluated once when the predicate is built, with the match-time context.
 * Otherwise the list is evaluated again for each row, with that row's context.
 */
package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.search.ISearchContext.ISearchContextInternal;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExecutor.IMakeExecutableExpContext;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow.ISearchResultRowInternal;
import com.velvevo.src.search.exp.LastUser;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ObjectConverter;

import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.TunneledException;

public class LastUserExecExp extends ExecutableExpBase {

  /**
   * Row test whose outcome equals fResultAttempted when the last modifier is in the user list. A
   * row with no modifier counts as outside the list.
   */
  public class LastUserPredicate implements ISearchPredicate {

    protected boolean fResultAttempted;
    /**
     * Cached user list. It stays null when the list has to be rebuilt for every row.
     */
    protected String[] fUsers;
    
    public LastUserPredicate(boolean pResultAttempted, ISearchContextInternal pContext) throws Exception {
      super();
      fResultAttempted = pResultAttempted;
      // Liste des utilisateurs calculée une seule fois si la fonction est constante
      if(fUsersOrGroups.getCostFuncHint() == 0){
        fUsers = buildUserList(pContext);
      }
    }
    
    protected String[] getUsers(ISearchContextInternal pContext) throws Exception {
      if(fUsers != null){
        return fUsers;
      }else{
        return buildUserList(pContext);
      }
    }
    
    protected String[] buildUserList(ISearchContextInternal pContext) throws Exception {
      String[] vResult = ObjectConverter.getStringList(fUsersOrGroups.evaluate(pContext));
      return vResult;
    }

    @Override
    public boolean match(ISearchResultRowInternal pEntry) {
      try {
        // Only the modification user key is requested from the row's source content.
        IDatasCollector vCollector = FieldsCollectorBuilder.newFieldsCollector(SrcFeatureFields.DATAKEY_MODIFICATIONUSER);
        SrcFeatureFields.fillFields(pEntry.getSrcContent(), vCollector);
        String vLastUser = (String)vCollector.getData(SrcFeatureFields.DATAKEY_MODIFICATIONUSER);
        // When there is no modifier, the row fails if membership is expected and passes if it is
        // not.
        if(vLastUser == null){
          return !fResultAttempted;
        }
        String[] vUsers = getUsers(pEntry.getContext());
        // Example: users {a, b}, last user b, fResultAttempted false. The contains check gives
        // true, true == false is false, so the row is rejected.
        return ObjectConverter.stringListContain(vUsers, vLastUser) == fResultAttempted;
      } catch (Exception e) {
        // match cannot throw checked exceptions, so they are wrapped in a TunneledException and
        // rethrown.
        throw TunneledException.wrap(e);
      } 
    }

    @Override
    public int getCostHint() {
      // Fixed cost used when predicates are sorted by cost.
      return 25;
    }
    
  }

  protected ISearchFunction fUsersOrGroups;

  public LastUserExecExp(ISearchExecutor pExecutor){
    super(pExecutor);
  }

  public ISearchExecutableExp init(LastUser pExp, IMakeExecutableExpContext pMakeContext) {
    fUsersOrGroups = pExp.getUsers();
    return this;
  }

  @Override
  public ISearchPredicate match(ISearchContextInternal pContext) throws Exception{
    return new LastUserPredicate(matchValue(), pContext);
  }



}
