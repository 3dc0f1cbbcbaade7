/*
 * Implements a variadic XPath max function. Each argument is evaluated, and its numeric value, or
 * for a node set the value of each node, is compared against a running maximum that starts at
 * negative infinity. Nodes and objects that are agents or services with a result are read through
 * hGetResultat, using a dialog taken from the context on first need and reused afterwards. Other
 * values go through XString.castToNum. If the maximum is still infinite at the end, NUMBER_NAN is
 * returned.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XNumber;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class ZXPathMax extends ZXPath
{
  public static HTrace sTrace = HTraceMgr.hRegister(ZXPathMax.class.getName());

  protected List fListParam = new ArrayList(3);

  private static final long serialVersionUID = -266086884950889389L;

  @Override
  public boolean canTraverseOutsideSubtree()
  {
    for (int i = 0; i < fListParam.size(); i++)
      if (((Expression)fListParam.get(i)).canTraverseOutsideSubtree()) return true;
    return false;
  }

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException
  {
    if (pArgNum == 0) throw new WrongNumberArgsException("1 or more");
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException
  {
    // The position is ignored, so arguments are kept in the order setArg is called;
    // checkNumberArgs only rejects a count of zero.
    fListParam.add(pArg);
  }

  public XObject xExecute(XPathContext pCtx) throws Exception
  {
    IHDialog vDialog = null;
    double vMax = Double.NEGATIVE_INFINITY;
    double vCurentDouble = Double.MIN_VALUE;

    if (fListParam != null) for (int i = 0; i < fListParam.size(); i++) {
      XObject vXObj = ((Expression)fListParam.get(i)).execute(pCtx);
      // An argument yielding no value must not affect the maximum
      vCurentDouble = Double.NEGATIVE_INFINITY;
      if (vXObj != null) {
        if (vXObj instanceof XNodeSet) {
          NodeIterator vIt = ((XNodeSet)vXObj).nodeset();
          // Each node is compared as it is read, so a node set contributes its largest member. The
          // check after the branch then repeats the last node's value, which cannot change the
          // result.
          for (Node vNode = vIt.nextNode(); vNode != null; vNode = vIt.nextNode()) {
            if (vNode instanceof IWAgentAvecResultat) {
              if (vDialog == null) vDialog = (IHDialog) wGetDialogFromCtx(pCtx);
              String vVal = ((IWAgentAvecResultat)vNode).hGetResultat(vDialog, null)
                  .hGetValue();
              vCurentDouble = XString.castToNum(vVal);
            } else {
              vCurentDouble = XString.castToNum(hGetNodeToString(vNode));
            }
            // If castToNum returns NaN, this comparison is false, because any comparison with NaN
            // is false, so the value is skipped.
            if (vCurentDouble > vMax) vMax = vCurentDouble;
          }
        } else if (vXObj instanceof XNumber) vCurentDouble = ((XNumber)vXObj).num();
        else {
          Object vObj = vXObj.object();
          if (vObj instanceof IWAgentAvecResultat) {
            if (vDialog == null) vDialog = (IHDialog) wGetDialogFromCtx(pCtx);
            String vVal = ((IWAgentAvecResultat)vObj).hGetResultat(vDialog, null)
                .hGetValue();
            vCurentDouble = XString.castToNum(vVal);
          } else if (vObj instanceof IWServiceAvecResultat) {
            if (vDialog == null) vDialog = (IHDialog) wGetDialogFromCtx(pCtx);
            String vVal = ((IWServiceAvecResultat)vObj).hGetResultat(vDialog, null)
                .hGetValue();
            vCurentDouble = XString.castToNum(vVal);
          } else {
            vCurentDouble = XString.castToNum(vObj.toString());
          }
        }
      }
      if (vCurentDouble > vMax) vMax = vCurentDouble;
    }
    // An infinite value here means no argument gave a comparable value, for example when every
    // node set is empty, and it also covers an argument that evaluates to an actual infinity. Both
    // cases return NaN. Example: max(3, '7', empty set) gives 7.
    if (!Double.isInfinite(vMax)) {
      if (sTrace.hIsActive()) HLogMgr.hPublishTrace("XPath Max result : " + vMax);
      return new XNumber(vMax);
    }

    if (sTrace.hIsActive()) HLogMgr.hPublishTrace("XPath Max result : NaN");
    return NUMBER_NAN;
  }

}
