package eu.velvevo.wsp.service.batch;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.wsp.repos.IRepository;

/**
 * Contexte des taches batch qui travaillent sur les ateliers : donne accès au repository des ateliers du service batch.
 */
public class BatchWspContext extends BatchContext {

  protected IRepository fRepository = null;

  /** Le repository des ateliers, fourni par le service batch. */
  public IRepository getRepository() {
    // Fetched once per context with this context's dialog, then reused by later calls.
    if (fRepository == null) fRepository = getService().getRepository(getDialog());
    return fRepository;
  }

  /**
   * L'atelier de code pWspCode (les variables ${...} du code sont remplacées), chargé si nécessaire.
   */
  public IHWorkspace findWsp(String pWspCode) throws Exception {
    String vCode = com.velvevo.m.bdp.service.batch.tasks.TaskBase.replaceVars(pWspCode, this);
    // A code that is null after variable replacement fails here; an unknown code fails below
    // instead of returning null.
    if (vCode == null) throw LogMgr.newException("Workspace code is missing.");
    IHWorkspace vWsp = getRepository().getWsp(vCode, true);
    if (vWsp == null) throw LogMgr.newException("Workspace '%s' is unknown.", vCode);
    return vWsp;
  }
}
