/*
 * Filters rows by the login of the user who last modified their content, checked against a list
 * produced by a search function. init stores that function, and match builds a predicate from it.
 * For each row, the predicate collects only the modification-user field from the row's content and
 * looks that login up in the list. A zero-cost function is evaluated once, when the predicate is
 * built; any other function is evaluated again with each row's context.
 */
package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.IFieldsCollector;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LastUser;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ObjectConverter;

import eu.velvevo.commons.util.lang.TunneledException;

/** 
 * Un filtrage en fonction du login de l'utilisateur qui a effectué la dernière modification d'un contenu
 * {@link LastUser}.
 */
public class LastUserExecExp extends ExecutableExpBase {
  protected ISearchFunction fUsersOrGroups;
  
  public class LastUserPredicate implements ISearchPredicate {
    protected boolean fResultAttempted;
    protected String[] fUsers;
    
    public LastUserPredicate(boolean pResultAttempted, ISearchContext.ISearchContextInternal pContext) throws Exception {
      fResultAttempted = pResultAttempted;
      // Une fonction de coût nul est évaluée une seule fois.
      if (fUsersOrGroups.getCostFuncHint() == 0) fUsers = buildUserList(pContext);
    }
    
    /**
     * Returns the list cached by the constructor if there is one; otherwise it evaluates the
     * function again with the given context, and pays that cost on every row.
     */
    protected String[] getUsers(ISearchContext.ISearchContextInternal pContext) throws Exception {
      if (fUsers != null) return fUsers;
      return buildUserList(pContext);
    }
  
    protected String[] buildUserList(ISearchContext.ISearchContextInternal pContext) throws Exception {
      return ObjectConverter.getStringList(fUsersOrGroups.evaluate(pContext));
    }
  
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      try {
        // The collector is built for the modification-user key only, so filling it from the
        // content gathers just that field.
        IFieldsCollector vCollector = FieldsCollectorBuilder.newFieldsCollector(SrcFeatureFields.DATAKEY_MODIFICATIONUSER);
        SrcFeatureFields.fillFields(pEntry.getSrcContent(), vCollector);
        String vLastUser = (String) vCollector.getData(SrcFeatureFields.DATAKEY_MODIFICATIONUSER);
        // A content with no recorded last user matches only when a false result is expected.
        if (vLastUser == null) return !fResultAttempted;
        String[] vUsers = getUsers(pEntry.getContext());
        return ObjectConverter.stringListContain(vUsers, vLastUser) == fResultAttempted;
      } catch (Exception e) {
        // match declares no checked exceptions, so any failure is rethrown wrapped instead of
        // being counted as a mismatch.
        throw TunneledException.wrap(e);
      }
    }
  
    /** {@inheritDoc} */
    @Override
    public int getCostHint() {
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
  public ISearchPredicate match(final ISearchContext.ISearchContextInternal pContext) throws Exception {
    return new LastUserPredicate(matchValue(), pContext);
  }
}
