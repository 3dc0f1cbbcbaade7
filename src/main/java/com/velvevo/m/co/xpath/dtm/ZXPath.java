package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentAvecLiens;
import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xml.dtm.DTM;
import org.apache.xml.dtm.DTMIterator;
import org.apache.xml.utils.QName;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.Function;
import org.apache.xpath.objects.XNull;
import org.apache.xpath.objects.XNumber;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Node;

/**
 * Base des fonctions XPath d'extension (Xalan DTM) de l'ancienne génération : agents, dialogues et
 * services des variables vDialog / vAgent / vService. Les sous-classes écrivent xExecute ; execute
 * remplace un résultat null par XOBJECT_NULL et enrichit les erreurs.
 */
public abstract class ZXPath extends Function {

  private static final long serialVersionUID = 1L;

  public static final QName   QNAME_VDIALOG  = new QName("vDialog");
  public static final QName   QNAME_VAGENT   = new QName("vAgent");
  public static final QName   QNAME_VSERVICE = new QName("vService");
  public static final XNumber NUMBER_NAN     = new XNumber(Double.NaN);
  public static final XNull   XOBJECT_NULL   = new XNull();

  /**
   * Objet XPath qui porte un agent (argument d'une fonction).
   */
  public static class XAgent extends XObject {
    private static final long serialVersionUID = 1L;

    public IWAgent fAgent;

    public XAgent(IWAgent pAgent) {
      super(pAgent);
      fAgent = pAgent;
    }
  }

  @Override
  public XObject execute(XPathContext pCtx) throws TransformerException {
    try {
      XObject vResult = xExecute(pCtx);
      return vResult == null ? XOBJECT_NULL : vResult;
    } catch (TransformerException e) {
      throw e;
    } catch (Exception e) {
      XObject vObjDial = pCtx.getVarStack() != null ? xGetVariable(pCtx, QNAME_VDIALOG) : null;
      if (vObjDial != null) HLogMgr.hAddMessage(e, "Echec au calcul d'une fonction XPath dans le dialogue " + vObjDial);
      throw (TransformerException) HLogMgr.hAddMessage(new TransformerException("Echec à l'execution d'une fonction XPath (dtm) : " + getClass().getName(), e), HLogMgr.hGetMessage(e));
    }
  }

  // ##### H-Méthodes de conversion

  /**
   * Une chaîne null vaut 0 ; une chaîne non numérique vaut NaN.
   */
  public static final double hGetStringToNumber(String pString) {
    if (pString == null) return 0.0;
    try {
      return Double.parseDouble(pString.trim());
    } catch (NumberFormatException e) {
      return Double.NaN;
    }
  }

  // ##### W-Méthodes d'évaluation

  /**
   * Par défaut, une référence de dialogue non résolue ne se rabat pas sur le dialogue du contexte.
   */
  protected boolean wIsUseDefaultDialog() {
    return false;
  }

  /**
   * Par défaut, une référence d'agent non résolue ne se rabat pas sur l'agent du contexte.
   */
  protected boolean wIsUseDefaultAgent() {
    return false;
  }

  public IWAgent wGetAgent(XPathContext pCtx, XObject pXObj) throws Exception {
    if (pXObj == null) return null;
    switch (pXObj.getType()) {
      case XObject.CLASS_UNKNOWN: {
        Object vObj = pXObj.object();
        if (vObj instanceof IWAgent) return (IWAgent) vObj;
        break;
      }
      case XObject.CLASS_NODESET: {
        Node vNode = xFirstNode(pCtx, pXObj);
        if (vNode instanceof IWAgent) return (IWAgent) vNode;
        break;
      }
    }
    return null;
  }

  /**
   * Agent désigné par un objet (agent, dialogue d'agent), un chemin relatif à l'agent du contexte
   * ou un noeud ; l'agent du contexte si rien n'est trouvé et que wIsUseDefaultAgent().
   */
  public IWAgent wGetRefAgent(XPathContext pCtx, XObject pXObj) throws Exception {
    IWAgent vResult = null;
    if (pXObj != null) {
      switch (pXObj.getType()) {
        case XObject.CLASS_UNKNOWN: {
          Object vObj = pXObj.object();
          if (vObj instanceof IWAgent) vResult = (IWAgent) vObj;
          else if (vObj instanceof IWADialog) vResult = ((IWADialog) vObj).hGetAgent();
          else if (vObj instanceof CharSequence) vResult = wGetAgentFromCtx(pCtx).hGetAgentParRef(vObj.toString());
          break;
        }
        case XObject.CLASS_STRING: {
          String vPath = pXObj.str();
          if (vPath.length() > 0) vResult = wGetAgentFromCtx(pCtx).hGetAgentParRef(vPath);
          break;
        }
        case XObject.CLASS_NODESET: {
          Node vNode = xFirstNode(pCtx, pXObj);
          if (vNode instanceof IWAgent) vResult = (IWAgent) vNode;
          break;
        }
      }
    }
    if (vResult == null && wIsUseDefaultAgent()) vResult = wGetAgentIfExist(pCtx);
    return vResult;
  }

  /**
   * Remonte de l'agent désigné jusqu'au premier ancêtre qui a des agents liés, null sinon.
   */
  public IWAgentAvecLiens wGetRefAgentAvecLiens(XPathContext pCtx, XObject pXObj) throws Exception {
    IWAgent vAgent = wGetRefAgent(pCtx, pXObj);
    while (vAgent != null && !(vAgent instanceof IWAgentAvecLiens)) {
      vAgent = vAgent.hGetAgentPere();
    }
    return (IWAgentAvecLiens) vAgent;
  }

  /**
   * Remonte de l'agent désigné jusqu'au premier ancêtre qui produit un résultat, null sinon.
   */
  public IWAgentAvecResultat wGetRefAgentAvecResultat(XPathContext pCtx, XObject pXObj) throws Exception {
    IWAgent vAgent = wGetRefAgent(pCtx, pXObj);
    while (vAgent != null && !(vAgent instanceof IWAgentAvecResultat)) {
      vAgent = vAgent.hGetAgentPere();
    }
    return (IWAgentAvecResultat) vAgent;
  }

  /**
   * Seul un objet dialogue est accepté ; le dialogue du contexte sinon si wIsUseDefaultDialog().
   */
  public IHDialog wGetDialog(XPathContext pCtx, XObject pXObj) throws Exception {
    IHDialog vResult = null;
    if (pXObj != null && pXObj.getType() == XObject.CLASS_UNKNOWN) {
      Object vObj = pXObj.object();
      if (vObj instanceof IHDialog) vResult = (IHDialog) vObj;
    }
    if (vResult == null && wIsUseDefaultDialog()) vResult = wGetDialogIfExist(pCtx);
    return vResult;
  }

  /**
   * Dialogue désigné par un objet dialogue ou par une url relative au dialogue du contexte.
   */
  public IHDialog wGetRefDialog(XPathContext pCtx, XObject pXObj) throws Exception {
    IHDialog vResult = null;
    if (pXObj != null) {
      switch (pXObj.getType()) {
        case XObject.CLASS_UNKNOWN: {
          Object vObj = pXObj.object();
          if (vObj instanceof IHDialog) vResult = (IHDialog) vObj;
          else if (vObj instanceof CharSequence) vResult = wGetDialogFromCtx(pCtx).hGoTo(vObj.toString());
          break;
        }
        case XObject.CLASS_STRING: {
          String vPath = pXObj.str();
          if (vPath.length() > 0) vResult = wGetDialogFromCtx(pCtx).hGoTo(vPath);
          break;
        }
      }
    }
    if (vResult == null && wIsUseDefaultDialog()) vResult = wGetDialogIfExist(pCtx);
    return vResult;
  }

  public IWService wGetService(XPathContext pCtx, XObject pXObj) throws Exception {
    if (pXObj != null && pXObj.getType() == XObject.CLASS_UNKNOWN) {
      Object vObj = pXObj.object();
      if (vObj instanceof IWService) return (IWService) vObj;
    }
    return null;
  }

  /**
   * Service désigné par un objet (service ou dialogue de service) ou par une url relative au
   * dialogue du contexte.
   */
  public IWService wGetRefService(XPathContext pCtx, XObject pXObj) throws Exception {
    if (pXObj == null) return null;
    Object vObj = pXObj.getType() == XObject.CLASS_STRING ? pXObj.str() : pXObj.object();
    if (vObj instanceof IWService) return (IWService) vObj;
    if (vObj instanceof CharSequence && vObj.toString().length() > 0) vObj = wGetDialogFromCtx(pCtx).hGoTo(vObj.toString());
    if (vObj instanceof IWSDialog) return ((IWSDialog) vObj).hGetService();
    return null;
  }

  /**
   * Le noeud (handle DTM) de l'argument, le noeud courant si l'argument manque.
   */
  public int wGetAsNode(XPathContext pCtx, XObject pXObj) throws Exception {
    return pXObj == null ? pCtx.getCurrentNode() : pXObj.iter().nextNode();
  }

  public double wGetAsNumber(XPathContext pCtx, XObject pXObj) throws Exception {
    return pXObj == null ? NUMBER_NAN.num() : pXObj.num();
  }

  public String wGetAsString(XPathContext pCtx, XObject pXObj) throws Exception {
    return pXObj == null ? "" : pXObj.str();
  }

  public IHDialog wGetDialogFromCtx(XPathContext pCtx) throws Exception {
    IHDialog vResult = wGetDialogIfExist(pCtx);
    if (vResult == null) throw HLogMgr.hNewException("Cette fonction XPath doit être utilisée dans un contexte de niveau 'dynamique' disposant d'un paramètre 'vDialog'.");
    return vResult;
  }

  public IHDialog wGetDialogIfExist(XPathContext pCtx) throws Exception {
    XObject vObj = xGetVariable(pCtx, QNAME_VDIALOG);
    return vObj == null ? null : (IHDialog) vObj.object();
  }

  public IWAgent wGetAgentFromCtx(XPathContext pCtx) throws Exception {
    IWAgent vResult = wGetAgentIfExist(pCtx);
    if (vResult == null) throw HLogMgr.hNewException("Cette fonction XPath doit être utilisée dans un contexte de niveau 'dynamique' disposant d'un paramètre 'vAgent'.");
    return vResult;
  }

  public IWAgent wGetAgentIfExist(XPathContext pCtx) throws Exception {
    XObject vObj = xGetVariable(pCtx, QNAME_VAGENT);
    return vObj == null ? null : (IWAgent) vObj.object();
  }

  public IWService wGetServiceFromCtx(XPathContext pCtx) throws Exception {
    XObject vObj = xGetVariable(pCtx, QNAME_VSERVICE);
    if (vObj == null) throw HLogMgr.hNewException("Cette fonction XPath doit être utilisée dans un contexte disposant d'un paramètre 'vService'.");
    return (IWService) vObj.object();
  }

  /**
   * Aucun argument ici : les sous-classes fixent leurs propres arguments après cet appel.
   */
  public void fixupVariables(Vector pVars, int pGlobalsSize) {
  }

  // ##### X-Méthodes

  public abstract XObject xExecute(XPathContext pCtx) throws Exception;

  /**
   * Variable globale ou paramètre de la feuille, null si elle n'est pas définie.
   */
  protected static XObject xGetVariable(XPathContext pCtx, QName pName) {
    try {
      XObject vResult = pCtx.getVarStack().getVariableOrParam(pCtx, pName);
      return vResult == null || vResult.getType() == XObject.CLASS_NULL ? null : vResult;
    } catch (TransformerException e) {
      return null;
    }
  }

  /**
   * Premier noeud DOM d'un ensemble de noeuds, null s'il est vide.
   */
  protected static Node xFirstNode(XPathContext pCtx, XObject pXObj) throws TransformerException {
    DTMIterator vIt = pXObj.iter();
    int vHandle = vIt.nextNode();
    if (vHandle == DTM.NULL) return null;
    return pCtx.getDTM(vHandle).getNode(vHandle);
  }
}
