package eu.velvevo.wsp.wspsvc.responsibility;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.wspsvc.WspSvcBase;
import eu.velvevo.wsp.wspsvc.WspSvcLoaderBase;

/**
 * Service d'atelier des responsabilités des utilisateurs sur les noeuds.
 * <pre>
 * &lt;service code="resp" type="eu.velvevo.wsp.wspsvc.responsibility.WspSvcResp$Loader"/&gt;
 * </pre>
 */
public class WspSvcResp extends WspSvcBase {

  /**
   * Each call gives a new dialog bound to this service, so parameters, actions and error belong to
   * that one dialog.
   */
  @Override
  public ISvcDialog newDialog() {
    return new WspSvcRespDialog(this);
  }

  /**
   * Declared in the service configuration as the loader type, it builds the service instance.
   */
  public static class Loader extends WspSvcLoaderBase {
    @Override
    protected WspSvcBase xNewService() throws Exception {
      return new WspSvcResp();
    }
  }
}
