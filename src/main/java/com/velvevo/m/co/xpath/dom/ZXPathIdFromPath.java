/*
 * Turns a URL argument into the identifier of a content source. It first finds a component and a
 * context object among the stylesheet's variables, with the agent taken before the component. It
 * then resolves the URL through that component's content manager and maps the resolved URI to a
 * source id. An empty argument or a missing id yields the empty string.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.univers.IWContenuMgr;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * Retourne l'identifiant d'une 'source' du site d'interaction, prealablement conservee dans une donnee d'environnement<BR>
 * <EM>NB: 'composant' et 'contexte' DECLARES dans le document xsl appelant la fonction</EM>
 * <UL>
 * <LI>Param 1 : URL
 * </UL>
 */
public class ZXPathIdFromPath  extends ZXPath {

 
  /**
   * Param 1 : URL
   */
  protected Expression fArgPath = null;

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 1) {
      throw new WrongNumberArgsException("1");
    }
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgPath = pArg;
    } else {
      throw new WrongNumberArgsException("1");
    }
  }

  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vResult;

    vResult = fArgPath.execute(pCtx).str();

    if (vResult != null && vResult.length() > 0) {
      // The agent variable is checked first. When present, the agent supplies the component and
      // also serves as the context object passed to the content manager.
      XObject vXObjContext = pCtx.getVariable(QNAME_VAGENT);
      IWComposant vComp = null;
      Object vObjContext = null;
      if (vXObjContext != null) {
        IWAgent vAgent = (IWAgent) vXObjContext.object();
        vObjContext = vAgent;
        vComp = vAgent.hGetComposant();
      } else {
        vXObjContext = pCtx.getVariable(QNAME_VCOMP);
        if (vXObjContext == null) {
          // Neither 'vAgent' nor 'vComp' is declared, so no component can be reached and the call
          // fails instead of returning empty.
          throw HLogMgr.hNewException("Cette fonction XPath doit être utilisée dans un contexte disposant d'un paramètre 'vAgent' ou 'vComp'.");
        }
        vComp = (IWComposant) vXObjContext.object();
        vObjContext = vComp;
      }
      vResult = xGetId(vResult, vComp, vObjContext);
    } else {
      // An empty or null URL skips the lookup entirely.
      vResult = null;
    }
    return vResult != null ? new XString(vResult) : XString.EMPTYSTRING;
  }

  /**
   * Shared helper for callers outside XPath. Resolution must come before the id lookup, because
   * the lookup takes the resolved URI. Both steps receive the same context object.
   */
  public static String xGetId(String pPath, IWComposant pComp, Object pObjContext) throws Exception {
    IWContenuMgr vContentMgr = pComp.hGetUnivers().hGetContenuMgr();
    String vPath = vContentMgr.hResolveUrl(pPath, pObjContext);
    return vContentMgr.hGetIdSrcFromUri(vPath, pObjContext);
  }
}
