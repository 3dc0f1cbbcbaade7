package eu.velvevo.wspodb.search;

import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.exp.Responsibilities;
import com.velvevo.src.search.exp.act.TasksAll;
import com.velvevo.src.search.exp.act.TasksByUsers;

import eu.velvevo.wspodb.search.execexp.ResponsibilitiesExecExp;
import eu.velvevo.wspodb.search.execexp.TasksAllExecExp;
import eu.velvevo.wspodb.search.execexp.TasksByUsersExecExp;

/**
 * Composants Recherches exécutables via OrientDB
 *
 */
public class SearchExecutorOdb implements ISearchExecutor {
  /** Le SINGLETON Executor */
  public static final SearchExecutorOdb SINGLETON = new SearchExecutorOdb();

  /** @return false, l'executor n'est jamais fusionnable avec un autre */
  public boolean isCoalescable(ISearchExecutor pOtherExecutor, ISearchExp pExp, IMakeExecutableExpContext pMakeContext)throws Exception {
    return false;
  }

  /** @return false, l'executor n'est pas optimisé pour les expressions logiques */
  public boolean isOptimizedForLogicalExp() {
    return false;
  }

  /**
   * Rend executable un expression de recherche donnée. Si l'expressions n'est pas supportée par l'executor elle rend null.
   * 
   * @param pExp expressions de recherche
   * @param pMakeContext contexte de construction d'expression de recherche
   * @return executable expression de recherche
   * @throws Exception exception éventuelle
   */
  public ISearchExecutableExp makeExecutableExp(ISearchExp pExp, IMakeExecutableExpContext pMakeContext)throws Exception {
    // The class is matched exactly, not with instanceof. A subclass of one of these expressions is
    // therefore not recognised.
    Class<?>vClass = pExp.getClass();
    if (vClass == Responsibilities.class) return new ResponsibilitiesExecExp(this).init((Responsibilities)pExp, pMakeContext);
    else if (vClass == TasksAll.class) return new TasksAllExecExp(this).init((TasksAll)pExp, pMakeContext);
    else if (vClass == TasksByUsers.class) return new TasksByUsersExecExp(this).init((TasksByUsers)pExp, pMakeContext);
    // Any other expression type, including subclasses of the three above, gets null, which means
    // unsupported.
    return null;
  }
}
