/*
 * Derives the client-facing connection details for a live collaboration dialog from the request.
 * The scheme sets the secure flag, and the host name is always set. Behind a proxy the port is set
 * as well, and the universal id of the context's client is added when there is one.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.m.bdp.context.ContextWsp;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.uimoz.Client;
import eu.velvevo.wsp.service.liveCollab.SvcLiveCollabDialog;

import javax.servlet.http.HttpServletRequest;

public class SvcLiveCollabReader extends ReaderParamsBase {

  @Override
  public void initDialogFromServlet(final IDialog pDialog, final HttpServletRequest pRequest, final String pResiduPath) throws Exception {
    final SvcLiveCollabDialog vDialog = (SvcLiveCollabDialog) pDialog;

    final String vForwardedProto = pRequest.getHeader("X-Forwarded-Proto");
    // Forwarded headers take precedence over the request's own values, and only their first
    // comma-separated entry is used, so "https,http" gives https.
    final String vScheme = vForwardedProto != null ? vForwardedProto.split(",")[0] : pRequest.getScheme();
    vDialog.setParamSecure(vScheme.equals("https"));

    final String vForwardedHosts = pRequest.getHeader("X-Forwarded-Host");
    final String vHost = vForwardedHosts != null ? vForwardedHosts.split(",")[0] : pRequest.getHeader("Host");
    final String[] vHostPort = vHost.split(":", 2);
    final String vHostname = vHostPort[0];
    vDialog.setParamHost(vHostname);
    if (vForwardedHosts != null) {
      // The proxy port is set only when X-Forwarded-Host is present and defaults to 443 or 80 by
      // scheme, so "h:8443" gives 8443 and "h" over https gives 443.
      final int vProxyPort = vHostPort.length > 1 ? Integer.valueOf(vHostPort[1]) : (vScheme.equals("https") ? 443 : 80);
      vDialog.setParamProxyPort(vProxyPort);
    }

    final Client vClient = (Client) ((ContextWsp) vDialog.getContext()).getClient();
    if (vClient != null) vDialog.setParamClientId(vClient.getClientUniversalId());
  }
}
