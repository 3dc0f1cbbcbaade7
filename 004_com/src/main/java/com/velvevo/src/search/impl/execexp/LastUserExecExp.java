/*
 * Filters result rows on whether the user who last modified the row's content is in a string list
 * from a search function. For each row, match builds a fields collector for just the modification
 * user key, fills it from the content and reads the user back. init keeps the function, and match
 * creates a LastUserPredicate with matchValue() as the expected outcome. When the function's cost
 * hint is 0, the list is built once in the constructor; otherwise getUsers rebuilds it per row.
 */
package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LastUser;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.collector.IDatasCollector;

public class LastUserExecExp extends ExecutableExpBase {
  protected ISearchFunction fUsersOrGroups;

  public class LastUserPredicate implements ISearchPredicate {
    protected boolean   fResultAttempted;
    /**
     * Cached user list; it stays null when the function must be evaluated per row.
     */
    protected String[]  fUsers;

    public LastUserPredicate(boolean pResultAttempted, ISearchContext.ISearchContextInternal pContext) {
      fResultAttempted = pResultAttempted;
      if (fUsersOrGroups.getCostFuncHint() == 0) {
        fUsers = buildUserList(pContext);
      }
    }

    protected String[] getUsers(ISearchContext.ISearchContextInternal pContext) {
      if (fUsers != null) return fUsers;
      else return buildUserList(pContext);
    }

    /**
     * Converts the function's result to a string array against the given context.
     */
    protected String[] buildUserList(ISearchContext.ISearchContextInternal pContext) {
      String[] vResult = ObjectConverter.getStringList(fUsersOrGroups.evaluate(pContext));
      // Il n'y a pas de groupe d'utilisateurs geré dans le LastUser.
      return vResult;
    }

    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      // A new collector is built per row and asks only for the modification user field.
      IDatasCollector vCollector = FieldsCollectorBuilder.newFieldsCollector(SrcFeatureFields.DATAKEY_MODIFICATIONUSER);
      SrcFeatureFields.fillFields(pEntry.getSrcContent(), vCollector);
      String vLastUser = (String) vCollector.getData(SrcFeatureFields.DATAKEY_MODIFICATIONUSER);
      // With no recorded user, the row matches only when false is expected.
      if (vLastUser == null)  return !fResultAttempted;
      String[] vUsers = getUsers(pEntry.getContext());
      // With users {"u1","u2"} and last user "u2", this gives true when true is expected and false
      // otherwise.
      return ObjectConverter.stringListContain(vUsers, vLastUser) == fResultAttempted;
    }

    @Override
    public int getCostHint() {
      // A fixed cost of 25 is reported, since each row fills a collector.
      return 25;
    }

  }

  public LastUserExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public ISearchExecutableExp init(LastUser pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fUsersOrGroups = pExp.getUsers();
    return this;
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) {
    return new LastUserPredicate(matchValue(), pContext);
  }
}
