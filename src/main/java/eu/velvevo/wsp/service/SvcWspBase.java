/*
 * Base for services that work on a repository. The loader stores the repository service code
 * through setCodeServiceRepository, and initAndLinkServices then resolves it through
 * getRepository. The repository found is cached in fRepos, so later dialog calls reuse it without
 * looking it up again.
 */
package eu.velvevo.wsp.service;

import com.velvevo.m.co.donnee.IServiceData;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;

public abstract class SvcWspBase extends SvcBase {

  protected IServiceData fCodeServiceRepos = IServiceData.NULL;
  protected IRepository fRepos = null;

  public void setCodeServiceRepository(IServiceData pCodeServiceRepos) throws Exception {
    fCodeServiceRepos = pCodeServiceRepos;
  }

  @Override
  public void initAndLinkServices() throws Exception {
    // Passing null resolves the repository with no dialog, so a bad code surfaces when services
    // are linked.
    getRepository(null);
  }

  public IRepository getRepository(IDialog pDialog) {
    if (fRepos == null) {
      String vCode = null;
      try {
        // The code names another service in the universe, which must implement IRepositoryHandler;
        // a wrong type ends up in the wrapped exception below.
        vCode = fCodeServiceRepos.getString(pDialog, this, null);
        fRepos = ((IRepositoryHandler) getUniverse().getService(vCode)).getRepository();
      } catch (Exception e) {
        throw LogMgr.wrapMessage(e, "Getting repository in '%1$s' service via '%2$s' service failed.", vCode, getSvcCode());
      }
      if (fRepos == null)
        throw LogMgr.newException("Service code '%1$s' defined in service '%2$s' is missing.", vCode, getSvcCode());
    }
    return fRepos;
  }
}
