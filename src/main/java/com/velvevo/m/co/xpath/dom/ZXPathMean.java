package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XNumber;
import com.velvevo.xsldom.xpath.objects.XObject;

/**
 * Moyenne des valeurs de ses paramètres (noeuds, agents calculables, nombres, comme sum()) ; NaN si aucune valeur.
 * <UL><LI>Param 1..n : valeurs</UL>
 */
public class ZXPathMean extends ZXPathSum {

  private static final long serialVersionUID = 1L;

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    double[] vSum = new double[1];
    int vCount = 0;
    // xAddValues adds into vSum[0] and returns how many values it added, so one argument may count
    // for several values or none. Example: 2 and 4 give 3.
    for (Expression vArg : fArgs) vCount += xAddValues(pCtx, vArg.execute(pCtx), vSum);
    return vCount > 0 ? new XNumber(vSum[0] / vCount) : NUMBER_NAN;
  }
}
