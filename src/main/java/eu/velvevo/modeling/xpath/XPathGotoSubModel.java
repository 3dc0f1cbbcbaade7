/*
 * XPath function that returns the address of the sub-model behind an element node. The node is the
 * first node of a node-set argument, or the current context node when no argument is given. If the
 * element has a non-empty refUri attribute in the core namespace, that source path is resolved
 * relative to the current agent through the context's agent-provider adapter. Otherwise
 * ZXPathIdNode builds an id for the node with a null target. Non-element nodes and arguments that
 * are not node-sets give XOBJECT_NULL.
 */
package eu.velvevo.modeling.xpath;

import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.m.co.xpath.dom.ZXPathIdNode;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtPrincRef;
import eu.velvevo.core.agt.ICtxAdapterAgtProvider;
import eu.velvevo.core.dialog.IDialog;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Fonction @gotoSubModel() permettant d'obtenir l'adresse du sous-modele d'un noeud d'un modèle
 */
public class XPathGotoSubModel extends ZXPath {
  /** Argument de la fonction : peut etre un noeud ou une valeur résultat d'une fonction */
  protected Expression fArg = null;

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    // At most one argument is allowed; with none, the current context node is used.
    if (pArgNum > 1) {
      throw new WrongNumberArgsException("0 or 1");
    }
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum)
      fArg = pArg;
    else
      throw new WrongNumberArgsException("0 or 1");
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    XObject vNodePoint = (fArg != null) ? fArg.execute(pCtx) : null;
    // Unlike gotoMeta, a string argument is not read as a model code; it goes straight to
    // XOBJECT_NULL at the end.
    if (vNodePoint == null || vNodePoint.getType() == XObject.CLASS_NODESET) {
      Node vNode = (vNodePoint != null) ? vNodePoint.nodeset().nextNode() : pCtx.getCurrentNode();
      if (vNode == null || vNode.getNodeType() != Node.ELEMENT_NODE) {
        return XOBJECT_NULL;
      }
      IAgent vAgent = wGetAgentFromCtx(pCtx);
      // Under DOM rules a missing attribute reads as "", so the length test below sends such
      // elements to the xGetId branch.
      String vRef = ((Element) vNode).getAttributeNS("http://www.utc.fr/ics/scenari/v3/core", "refUri");
      if (vRef != null && vRef.length() > 0) {
        IDialog vDialog = wGetDialogFromCtx(pCtx);
        // The ref is resolved relative to the current agent, with the last two parameters left
        // null.
        IAgtPrincRef vAgtPrincRef = vDialog.getContext().getAdapted(ICtxAdapterAgtProvider.class).resolveAgtPrincRefFromSrcPath(vRef, vAgent, null, null);
        vRef = vAgtPrincRef.getAsString();
      } else {
        // A null target is passed here, where gotoMeta passes "meta".
        IAgtPrincRef vAgtPrincRef = ZXPathIdNode.xGetId(vNode, vAgent, null);
        vRef = vAgtPrincRef.getAsString();
      }
      return new XString(vRef);
    }
    return XOBJECT_NULL;
  }

}
