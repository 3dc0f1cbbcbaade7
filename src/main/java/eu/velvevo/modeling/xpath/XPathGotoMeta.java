/*
 * XPath function returning the address of a model's metadata model, along one of two paths. If the
 * single argument is a node-set, or is absent, the function takes the first node of the set, or
 * else the current context node. For an element node it returns the id that ZXPathIdNode builds
 * for the "meta" target. Otherwise a present argument is read as a model code, and its "codeMeta"
 * child agent is computed. If neither path applies, it returns XOBJECT_NULL.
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
import eu.velvevo.core.agt.IAgentComputor;
import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.core.agt.IAgtPrincRef;

import org.w3c.dom.Node;

/**
 * Fonction @gotoMeta() permettant d'obtenir l'adresse du modele de métadonnées du noeud d'un modèle
 */
public class XPathGotoMeta extends ZXPath {
  /** Argument de la fonction : peut etre un noeud ou une valeur résultat d'une fonction */
  protected Expression fArg = null;

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    // At most one argument is allowed. With none, the current context node is used.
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
    // Evaluated once; both the node-set branch and the code branch reuse this value.
    XObject vNodePoint = (fArg != null) ? fArg.execute(pCtx) : null;
    IAgent vAgent = wGetAgentFromCtx(pCtx);
    IAgtDialog vDialog = (IAgtDialog) wGetDialogFromCtx(pCtx);
    // A node-set whose first node is not an element does not return here. It falls through to the
    // code branch below with the node-set's string value.
    if (vNodePoint == null || vNodePoint.getType() == XObject.CLASS_NODESET) {
      Node vNode = (vNodePoint != null) ? vNodePoint.nodeset().nextNode() : pCtx.getCurrentNode();
      if (vNode != null && vNode.getNodeType() == Node.ELEMENT_NODE) {
        // The current agent is passed to xGetId so that the id is built in its context.
        IAgtPrincRef vRef = ZXPathIdNode.xGetId(vNode, vAgent, "meta");
        return new XString(vRef.getAsString());
      }
    }
    // Not an element node: the argument is read as a model code
    if (vNodePoint != null) {
      String vCode = vNodePoint.str();
      // vAgent is reused here and now holds the model resolved from the code, not the context
      // agent.
      vAgent = vDialog.getContextAgtProvider().getAgtPrincByRef(vCode, vDialog.getContext());
      if (vAgent != null) {
        IAgent vCodeMeta = vAgent.getAgtChild("codeMeta");
        if (vCodeMeta != null && vCodeMeta instanceof IAgentComputor) {
          // The computed string is returned even when it is empty, unlike the get functions.
          return new XString(((IAgentComputor) vCodeMeta).computeAsString(wGetDialogFromCtx(pCtx), null));
        }
      }
    }
    // XOBJECT_NULL is returned when there is no element node and no argument, or when the code
    // does not lead to a computable "codeMeta" child.
    return XOBJECT_NULL;
  }
}
