package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import eu.velvevo.commons.log.ILogMsg.LogType;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;

import java.util.ArrayList;
import java.util.List;

/**
 * Publie un message d'information dans les logs.
 * <UL><LI>Param 1..n : parties du message (concaténées)</UL>
 * Retourne la chaine vide.
 */
public class ZXPathLog extends ZXPath {

  /** Arguments, dans l'ordre d'appel */
  protected List<Expression> fArgs = new ArrayList<Expression>(3);

  private static final long serialVersionUID = 1L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    for (Expression vArg : fArgs) if (vArg.canTraverseOutsideSubtree()) return true;
    return false;
  }

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum < 1) throw new WrongNumberArgsException("1 or more");
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    fArgs.add(pArg);
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    StringBuilder vBuf = new StringBuilder();
    for (Expression vArg : fArgs) vBuf.append(vArg.execute(pCtx).str());
    LogMgr.publishMessage(new LogMsg(vBuf.toString(), LogType.Info));
    return XString.EMPTYSTRING;
  }
}
