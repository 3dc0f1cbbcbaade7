/*
 * XPath function building an id for a node. The id is the source id of the calling component's
 * document URI, followed by '_' and the node's position in document order. The component comes
 * from $vComp or, when that is absent, from $vAgent. Only the first node of the argument's
 * node-set is used. Static xGetId performs the computation from the node, the source document, the
 * universe and the context object.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HCharSeqUtil;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import org.w3c.dom.Node;

/**
 * <pre>
 * zidnode(node)
 * 
 * Cette fonction s'appuie sur $vComp ou $vAgent pour accéder au source et calculer la position XML du noeud
 * Elle retourne la chaine composée de [l'id de l'uri] + _ + [le n° du noeud en ordre d'apparition dans le doc]
 * 
 * </pre>
 */
public class ZXPathIdNode extends ZXPath {
  protected Expression fArgNode = null;
  private static final long serialVersionUID = -4646475049839200698L;

  public boolean canTraverseOutsideSubtree() {
    return fArgNode.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 1)
      throw new WrongNumberArgsException("1");
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgNode = pArg;
      return;
    }
    throw new WrongNumberArgsException("1");
  }

  public XObject xExecute(XPathContext pCtx) throws Exception {
    IHSource vSource = null;
    IWUnivers vUnivers = null;
    Object vObjContext = null;
    // Here the component variable takes precedence over the agent, the reverse of the order used
    // by ZXPathIdFromPath.
    XObject vXObjContext = pCtx.getVariable(QNAME_VCOMP);
    if (vXObjContext != null) {
      IWComposant vComp = (IWComposant) vXObjContext.object();
      vObjContext = vComp;
      vUnivers = vComp.hGetUnivers();
      vSource = vComp.hGetDocSource();
    } else {
      vXObjContext = pCtx.getVariable(QNAME_VAGENT);
      if (vXObjContext == null)
        throw HLogMgr
            .hNewException("Cette fonction XPath doit être utilisée dans un contexte de niveau 'statique' ou 'dynamique' disposant d'un paramètre 'vComp' ou 'vAgent'.");
      vObjContext = vXObjContext.object();
      // For an agent, the universe comes from its instance's prescription, while the source
      // document comes from its component.
      vUnivers = ((IWAgent) vObjContext).hGetInstance().hGetPrescription().hGetUnivers();
      vSource = ((IWAgent) vObjContext).hGetComposant().hGetDocSource();
    }
    XObject vXObj = fArgNode.execute(pCtx);
    // An empty node-set gives a null first node and therefore an empty string.
    Node vNode = vXObj.nodeset().nextNode();
    if (vNode != null) {
      String vResult = xGetId(vNode, vSource, vUnivers, vObjContext);
      return new XString(vResult);
    }
    return XString.EMPTYSTRING;
  }

  public static String xGetId(Node pNode, IHSource pSource, IWUnivers pUnivers, Object pObjContext) throws Exception {
    String vResult = pUnivers.hGetContenuMgr().hGetIdSrcFromUri(pSource.hGetUri(), pObjContext);
    int vCount = 0;
    Node vPrec = pNode;
    Node vRoot = pNode.getOwnerDocument().getDocumentElement();
    // Walks backwards in document order, counting each node until it reaches the document element.
    // Each step goes to the deepest last descendant of the previous sibling, or to the parent when
    // there is no previous sibling. For <r><a/><b>t</b></r>, the text t counts t, b and a, giving
    // 3.
    while (vPrec != null && vPrec != vRoot) {
      vCount++;
      if (vPrec.getPreviousSibling() != null) {
        vPrec = vPrec.getPreviousSibling();
        while (vPrec.hasChildNodes())
          vPrec = vPrec.getLastChild();
      } else
        vPrec = vPrec.getParentNode();
    }
    // The document element itself counts 0, so it gets the bare source id with no suffix.
    if (vCount != 0) {
      StringBuffer vBuf = new StringBuffer(vResult.length() + 10);
      vBuf.append(vResult).append('_').append(HCharSeqUtil.hGetIntToString(vCount));
      vResult = vBuf.toString();
    }
    return vResult;
  }

}
