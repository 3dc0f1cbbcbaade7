/*
 * Base dialog tied to one service and, through it, to a universe. It starts either from a previous
 * dialog, whose context it takes, or from a query string. Its GoTo action resolves a URL into a
 * new dialog. The URL forms are /u/service for a universe service, /s/service for a service of the
 * current service's prescription, /p/prescription/service for a named prescription, and
 * /i/instance/@agent/... for an agent in an instance. Any query string after the question mark
 * initializes the new dialog.
 */
package com.velvevo.m.co.service;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.HDialogBase;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.IHInitParamsQS;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HParamsQueryString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

public abstract class HSDialog extends HDialogBase implements IWSDialog {

  protected IWService fService = null;

  public HSDialog(IWService pService) {
    fService = pService;
    // The dialog is its own context until hInitFromDialogPrec replaces it with the previous
    // dialog's context.
    fContext = this;
  }

  public final IWService hGetService() {
    return fService;
  }

  public final String hGetCdUnivers() {
    return fService.hGetUnivers().hGetCode();
  }

  public final IWUnivers hGetUnivers() {
    return fService.hGetUnivers();
  }

  public Object hGetProducer() {
    return fService;
  }

  /**
   * Par défaut, un dialogue de service demande un utilisateur authentifié.
   */
  public boolean hNeedAuthentification() {
    return true;
  }

  public void hInitFromDialogPrec(IHDialog pDialogBase) {
    hSetDialogPrec(pDialogBase);
    hSetContext(pDialogBase.hGetContext());
  }

  public final void hInitFromQueryString(String pQueryString) throws Exception {
    // Only the first value of cdaction and of param is used; the whole map is then passed to the
    // optional parameter initializer for the other keys.
    Map vMap = HParamsQueryString.hParseQueryString(pQueryString);
    String[] vValues = null;
    vValues = (String[]) vMap.get("cdaction");
    if (vValues != null) {
      hSetCdAction(vValues[0]);
    }
    vValues = (String[]) vMap.get("param");
    if (vValues != null) {
      hSetParam(vValues[0]);
    }
    IHInitParamsQS vInitParams = (IHInitParamsQS) hGetParamsInitializer(IHInitParamsQS.class);
    if (vInitParams != null) {
      vInitParams.hInitFromMap(this, vMap);
    }
  }

  public final void hWriteUrlInUnivers(Writer pWriter) throws Exception {
    pWriter.write(fService.hGetUrn());
  }

  @Override
  public String toString() {
    return "Dialogue du service=[" + fService + "]; Class=" + getClass().getName();
  }

  public final String hGetUrlInUnivers() throws Exception {
    return fService.hGetUrn();
  }

  @Override
  protected IHDialog xExecute() throws Exception {
    // Any action other than GoTo keeps this dialog as the result.
    IHDialog vResult = this;
    if ("GoTo".equals(hGetCdAction())) {
      vResult = hGoTo(fParam1);
    }
    return vResult;
  }

  public final IHDialog hGoTo(String pUrlDest) throws Exception {
    String vUrlDest = pUrlDest;
    String vQueryString = null;
    // Splits at the first question mark: for /u/svc?x=1 the target is /u/svc, and the query x=1 is
    // given to the new dialog.
    int vPos = pUrlDest.indexOf('?');
    if (vPos >= 0) {
      vQueryString = pUrlDest.substring(vPos + 1);
      vUrlDest = pUrlDest.substring(0, vPos);
    }
    if (vUrlDest.startsWith("/u")) {
      IWSDialog vResult = null;
      // Skips the prefix and the slash after it, so /u/svc looks up service svc in the universe.
      IWService vService = hGetUnivers().hGetService(vUrlDest.substring("/u".length() + 1));
      if (vService == null) throw HLogMgr.hNewException("L'url d'acces '" + pUrlDest + "' ne pointe sur aucun service d'univers.");
      vResult = vService.hNewDialog(this);
      if (vQueryString != null) {
        vResult.hInitFromQueryString(vQueryString);
      }
      return vResult;
    } else if (vUrlDest.startsWith("/s")) {
      IWSDialog vResult = null;
      // The /s form resolves against the prescription of this dialog's own service, so it throws
      // when that service has none.
      IWPrescription vPrescription = hGetService().hGetPrescription();
      IWService vService = null;
      if (vPrescription != null) {
        vService = vPrescription.hGetService(vUrlDest.substring("/s".length() + 1));
        if (vService == null) throw HLogMgr.hNewException("L'url d'acces '" + pUrlDest
          + "' ne pointe sur aucun service de le prescription en cours.");
        vResult = vService.hNewDialog(this);
        if (vQueryString != null) {
          vResult.hInitFromQueryString(vQueryString);
        }
        return vResult;
      } else
        throw HLogMgr.hNewException("L'url '" + pUrlDest
          + "' est utilisée dans un contexte qui ne possède pas de prescription en cours. Utiliser à la place une Url de la forme '/p/idPrescription/codeService'.");
    } else if (vUrlDest.startsWith("/p")) {
      IWSDialog vResult = null;
      // For /p/P1/S2 the tokens are P1, the prescription code, then S2, the service code; a
      // missing token makes nextToken throw NoSuchElementException.
      StringTokenizer vTok = new StringTokenizer(vUrlDest.substring("/p".length() + 1), "/");
      String vCd = vTok.nextToken();
      IWPrescription vPrescription = hGetUnivers().hGetContenuMgr().hGetPrescription(vCd);
      if (vPrescription == null) throw HLogMgr.hNewException("La prescription de code '" + vCd + "' définie dans l'url '" + pUrlDest
        + "' n'existe pas.");
      vCd = vTok.nextToken();
      IWService vService = vPrescription.hGetService(vCd);
      if (vService == null) throw HLogMgr.hNewException("L'url d'acces '" + pUrlDest + "' ne pointe sur aucun service de le prescription"
        + vPrescription + "'.");
      vResult = vService.hNewDialog(this);
      if (vQueryString != null) {
        vResult.hInitFromQueryString(vQueryString);
      }
      return vResult;
    } else if (vUrlDest.startsWith("/i")) {
      IWADialog vResult = null;
      IWAgent vAgent = null;
      ArrayList vHier = new ArrayList();
      // For /i/I7/@a/@b/@c this leaves I7/@a/@b/@c, so the instance ID is I7 and the agent path is
      // @a/@b/@c.
      vUrlDest = vUrlDest.substring("/i".length() + 1);
      int vIdx = vUrlDest.indexOf('/');
      if (vIdx < 0) throw HLogMgr.hNewException("L'url d'acces '" + pUrlDest + "' semble mal formée.");
      String vCd = vUrlDest.substring(0, vIdx);
      IWInstFormation vInstance = hGetUnivers().hGetInstancesMgr().hGetInstanceById(vCd);
      if (vInstance == null) throw HLogMgr.hNewException("L'instance d'ID '" + vCd + "' définie dans l'url '" + pUrlDest + "' n'existe pas.");
      vAgent = vInstance.hGetAgentRoot();
      vUrlDest = vUrlDest.substring(vIdx + 1);
      if (!vUrlDest.startsWith("@")) throw HLogMgr.hNewException("L'url d'acces '" + pUrlDest
        + "' semble mal formée. Un agent principal '@xxx' doit être déclaré après la spécification d'un instance.");
      // Each segment before a /@ is resolved from the previous agent, starting at the instance
      // root agent, and kept in the hierarchy: here @a, then @b.
      for (vIdx = vUrlDest.indexOf("/@"); vIdx >= 0; vIdx = vUrlDest.indexOf("/@")) {
        String vItem = vUrlDest.substring(0, vIdx);
        vUrlDest = vUrlDest.substring(vIdx + 1);
        vAgent = vAgent.hGetAgentParRef(vItem);
        vHier.add(vAgent);
      }
      // The last segment, @c here, gives the agent whose dialog is returned; that agent is not
      // added to the hierarchy.
      vAgent = vAgent.hGetAgentParRef(vUrlDest);
      vResult = vAgent.hNewDialog(this);
      vResult.hSetHier(vHier);
      if (vQueryString != null) {
        vResult.hInitFromQueryString(vQueryString);
      }
      return vResult;
    } else
      throw HLogMgr.hNewException("L'url '" + pUrlDest
        + "' est mal formée : elle ne commence par aucun préfixe reconnu (u, p, s, i, ...) dans un dialogue avec un service.");
  }

}
