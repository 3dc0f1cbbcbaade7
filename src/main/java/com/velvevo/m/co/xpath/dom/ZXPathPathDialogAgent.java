package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.core.dialog.IDialog;

/**
 * Chemin (uri) de l'agent d'un dialogue d'agent.
 * <UL><LI>Param 1 : dialogue (objet ou chemin relatif au dialogue courant)</UL>
 */
public class ZXPathPathDialogAgent extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathPathDialogAgent() { super(1, 1); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    IDialog vDialog = wGetRefDialog(pCtx, xArg(pCtx, 0));
    // Only agent dialogues carry an agent. Any other dialogue, an unresolved reference or a
    // dialogue without an agent gives the empty string.
    if (vDialog instanceof IAgtDialog && ((IAgtDialog) vDialog).getAgent() != null) return new XString(((IAgtDialog) vDialog).getAgent().getAgtUri());
    return XString.EMPTYSTRING;
  }
}
