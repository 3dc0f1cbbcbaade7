package eu.velvevo.wspodb.service.synchc;

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Paramètres du dialogue client de synchronisation ("param" = code de l'atelier, lu par le connecteur) :
 * serverId, et les propriétés du serveur (url, title, connectionProps, additionalProps en CDM) ou les options
 * de connexion (account, password, saveAccount, savePassword), rangées dans getParamProps().
 */
public class SvcSynchCReader extends ReaderParamsBase {

  public static final String PARAM_SERVERID = "serverId";

  protected static final String[] sTextProps = { SvcSynchCDialog.SYNCHSERVPROP_URL, SvcSynchCDialog.SYNCHSERVPROP_TITLE,
      "account", "password", "saveAccount", "savePassword" };

  protected static final String[] sCdmProps = { SvcSynchCDialog.SYNCHSERVPROP_CONNECTIONPROPS, SvcSynchCDialog.PARAM_ADDITIONALPROPS };

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcSynchCDialog vDialog = (SvcSynchCDialog) pDialog;
    String vServerId = pRequest.getParameter(PARAM_SERVERID);
    // An absent or empty serverId leaves the dialog's server id unset. A non-numeric one throws
    // NumberFormatException.
    if (vServerId != null && vServerId.length() > 0) vDialog.setParamServerId(Integer.parseInt(vServerId));
    Map<String, Object> vProps = new HashMap<String, Object>();
    for (String vKey : sTextProps) {
      String vValue = pRequest.getParameter(vKey);
      // Only parameters present in the request get a key, so a missing parameter stays distinct
      // from an empty string.
      if (vValue != null) vProps.put(vKey, vValue);
    }
    for (String vKey : sCdmProps) {
      String vValue = pRequest.getParameter(vKey);
      // These two properties are stored parsed as CDM. The text properties above are stored as
      // received.
      if (vValue != null) vProps.put(vKey, CdmObjectBuilder.parseCdm(vValue));
    }
    vDialog.setParamProps(vProps);
  }
}
