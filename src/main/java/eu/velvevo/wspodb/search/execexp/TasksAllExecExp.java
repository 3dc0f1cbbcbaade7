package eu.velvevo.wspodb.search.execexp;

import com.velvevo.src.ISrcServer;
import com.velvevo.src.helpers.base.SrcNodeWrapper;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.act.TasksAll;

import eu.velvevo.commons.util.collections.CollectionUtil;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.lib.act.ValueRevLinksAct;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.src.OdbWspSrcNodeAbstract;

import java.util.Iterator;

/**
 * Search expression listing all the task acts of the searched workspace (reverse links
 * {@link WspOdbTypes#REVLINKS_TASK_WSP} of the workspace record), with the period / stage / order
 * criteria of {@link ActExecExpBase}.
 */
public class TasksAllExecExp extends ActExecExpBase {

  public TasksAllExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  /**
   * Reads no parameters beyond those handled by ActExecExpBase.init.
   */
  public ActExecExpBase init(TasksAll pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
    super.init(pExp, pMakeContext);
    return this;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) throws Exception {
    OdbWspSrcNodeAbstract vOdbWspNode = pContext.getSrcFrom().getAspect(OdbWspSrcNodeAbstract.ODBWSPSRCNODE_ASPECT_TYPE);
    // the search runs from a workspace node (WspSrcNodeRoot...) that wraps the ODB node, as in OdbWspDefinition.addEntry
    for (ISrcServer vSub = pContext.getSrcFrom(); vOdbWspNode == null && vSub instanceof SrcNodeWrapper; vOdbWspNode = vSub.getAspect(OdbWspSrcNodeAbstract.ODBWSPSRCNODE_ASPECT_TYPE)) vSub = ((SrcNodeWrapper) vSub).getSubSrcNode();
    // The loop above must find an ODB workspace node; otherwise this throws a
    // NullPointerException.
    OdbWspDefinition vWspDef = vOdbWspNode.getWspDefinition();
    // Loaded through the thread-local database of the workspace's driver; the cast is unchecked.
    IRecordStruct<IValue<?>> vWspRec = (IRecordStruct<IValue<?>>) vWspDef.getDbDriver().getThreadLocalDatabase().load(vWspDef.getWspRid());
    // Un wsp sans enregistrement ou sans tâche : aucun résultat
    if (vWspRec == null) return CollectionUtil.EMPTY_ITERATOR;
    ValueRevLinksAct vRevLinks = vWspRec.getRevLinks(WspOdbTypes.REVLINKS_TASK_WSP);
    if (vRevLinks == null) return CollectionUtil.EMPTY_ITERATOR;
    ActIt vActIt = new ActIt().initIterator(this, pContext, vRevLinks);
    // An empty ActIt is replaced by the shared empty iterator.
    return vActIt.isEmpty() ? CollectionUtil.EMPTY_ITERATOR : vActIt;
  }
}
