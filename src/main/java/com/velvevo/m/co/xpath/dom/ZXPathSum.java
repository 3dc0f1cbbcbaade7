package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XNumber;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.core.agt.IAgentComputor;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Somme des valeurs de ses paramètres (noeuds, agents calculables, nombres) ; 0 si aucune valeur.
 * <UL><LI>Param 1..n : valeurs</UL>
 */
public class ZXPathSum extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathSum() { super(1, Integer.MAX_VALUE); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    // A one-element array lets xAddValues add into the total while its return value carries the
    // count.
    double[] vSum = new double[1];
    // Each argument is executed once, in order. With no numeric values the sum stays 0.
    for (Expression vArg : fArgs) xAddValues(pCtx, vArg.execute(pCtx), vSum);
    return new XNumber(vSum[0]);
  }

  /**
   * Ajoute les valeurs d'un argument : la valeur de chaque noeud d'un ensemble de noeuds (le résultat calculé
   * pour un agent), le résultat d'un agent calculable, un nombre ; les autres valeurs non numériques sont ignorées.
   * @return le nombre de valeurs ajoutées (pSum[0] reçoit la somme)
   */
  protected int xAddValues(XPathContext pCtx, XObject pXObj, double[] pSum) throws Exception {
    int vCount = 0;
    // A null argument adds nothing and counts as zero values.
    if (pXObj == null) return 0;
    switch (pXObj.getType()) {
      case XObject.CLASS_NODESET: {
        NodeIterator vIt = pXObj.nodeset();
        for (Node vNode = vIt.nextNode(); vNode != null; vNode = vIt.nextNode()) {
          // Agent nodes add their computed result in the current dialogue, not their DOM text
          // value.
          if (vNode instanceof IAgentComputor) {
            pSum[0] += hGetStringToNumber(((IAgentComputor) vNode).computeAsString(wGetDialogFromCtx(pCtx), null));
          } else {
            pSum[0] += hGetNodeToNumber(vNode);
          }
          vCount++;
        }
        break;
      }
      // String and boolean arguments match no case, so they add nothing, even when the string is
      // numeric.
      case XObject.CLASS_NUMBER:
        pSum[0] += pXObj.num();
        vCount++;
        break;
      case XObject.CLASS_UNKNOWN: {
        Object vObj = pXObj.object();
        if (vObj instanceof IAgentComputor) {
          pSum[0] += hGetStringToNumber(((IAgentComputor) vObj).computeAsString(wGetDialogFromCtx(pCtx), null));
          vCount++;
        } else if (vObj != null) {
          // Any other non-null object is summed through its toString().
          pSum[0] += hGetStringToNumber(vObj.toString());
          vCount++;
        }
        break;
      }
    }
    return vCount;
  }
}
