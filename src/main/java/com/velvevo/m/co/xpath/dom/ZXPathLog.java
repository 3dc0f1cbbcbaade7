package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import eu.velvevo.commons.log.ILogMsg.LogType;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;

/**
 * Publie un message d'information dans les logs.
 * <UL><LI>Param 1..n : parties du message (concaténées)</UL>
 * Retourne la chaine vide.
 */
public class ZXPathLog extends ZXPathArgs {

  /** Type du message publié (FatalError : le message arrête le calcul) */
  protected final LogType fType;

  private static final long serialVersionUID = 1L;

  public ZXPathLog() { this(LogType.Info); }

  protected ZXPathLog(LogType pType) {
    // At least one message part is required, and there is no upper limit.
    super(1, Integer.MAX_VALUE);
    fType = pType;
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    StringBuilder vBuf = new StringBuilder();
    // The parts are joined with no separator, each through str().
    for (Expression vArg : fArgs) vBuf.append(vArg.execute(pCtx).str());
    LogMsg vMsg = new LogMsg(vBuf.toString(), fType);
    // A fatal error is thrown instead of being published, so nothing after this line runs for it.
    if (fType == LogType.FatalError) throw LogMgr.newException(vMsg);
    LogMgr.publishMessage(vMsg);
    return XString.EMPTYSTRING;
  }
}
