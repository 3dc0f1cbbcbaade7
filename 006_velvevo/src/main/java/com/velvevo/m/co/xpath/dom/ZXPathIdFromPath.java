/*
 * XPath function turning a path, read as a string from its single argument, into a source id. The
 * path is resolved relative to the calling agent ($vAgent) or, failing that, the calling component
 * ($vComp). Resolution goes through the content manager of the component's universe. Static xGetId
 * performs that resolution and can be called on its own. An empty path gives an empty string.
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
 * <pre>
 * zidsrc(pathFromRef)
 * 
 * Cette fonction calcule un chemin a partir d'un path provenant de la ref du composant d'appel
 * Elle retourne l'id correspondante
 * 
 * </pre>
 */
public class ZXPathIdFromPath extends ZXPath {
  protected Expression fArgPath = null;
  private static final long serialVersionUID = -2540327168347446111L;

  public boolean canTraverseOutsideSubtree() {
    return fArgPath.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 1)
      throw new WrongNumberArgsException("1");
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgPath = pArg;
      return;
    }
    throw new WrongNumberArgsException("1");
  }

  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vResult = fArgPath.execute(pCtx).str();
    if (vResult != null && vResult.length() > 0) {
      IWComposant vComp = null;
      // The agent variable is checked first. When present, its component supplies the universe and
      // the agent itself is the resolution context.
      XObject vXObjContext = pCtx.getVariable(QNAME_VAGENT);
      Object vObjContext = null;
      if (vXObjContext != null) {
        IWAgent vAgent = (IWAgent) vXObjContext.object();
        vObjContext = vAgent;
        vComp = vAgent.hGetComposant();
      } else {
        vXObjContext = pCtx.getVariable(QNAME_VCOMP);
        // Without either variable the function has no component to work from and fails with an
        // exception.
        if (vXObjContext == null)
          throw HLogMgr
              .hNewException("Cette fonction XPath doit être utilisée dans un contexte disposant d'un paramètre 'vAgent' ou 'vComp'.");
        vComp = (IWComposant) vXObjContext.object();
        vObjContext = vComp;
      }
      vResult = xGetId(vResult, vComp, vObjContext);
    } else {
      vResult = null;
    }
    return vResult != null ? new XString(vResult) : XString.EMPTYSTRING;
  }

  public static String xGetId(String pPath, IWComposant pComp, Object pObjContext) throws Exception {
    IWContenuMgr vContentMgr = pComp.hGetUnivers().hGetContenuMgr();
    // The path is resolved against the context object first, because the id lookup on the next
    // line takes the resolved URI.
    pPath = vContentMgr.hResolveUrl(pPath, pObjContext);
    pPath = vContentMgr.hGetIdSrcFromUri(pPath, pObjContext);
    return pPath;
  }

}
