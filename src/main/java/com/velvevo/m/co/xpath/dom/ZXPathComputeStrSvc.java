/*
 * Calls an IWServiceAvecResultat in the context's dialog and returns its value as a string, or the
 * empty string when there is no such service or no value.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * Résultat (chaine) d'un service calculable (ancienne génération : IWServiceAvecResultat) dans le dialogue courant.
 * <UL><LI>Param 1 : service (objet ou chemin de dialogue)<LI>Param 2 : arguments (optionnel)</UL>
 */
public class ZXPathComputeStrSvc extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathComputeStrSvc() { super(1, 2); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vResult = null;
    XObject vArg = xArg(pCtx, 0);
    // A CLASS_UNKNOWN argument wraps a Java object, which is used as the service itself; any other
    // value is resolved as a reference by wGetRefService.
    Object vService = vArg.getType() == XObject.CLASS_UNKNOWN ? vArg.object() : wGetRefService(pCtx, vArg);
    if (vService instanceof IWServiceAvecResultat) {
      // Unlike the sibling functions, the optional arguments are passed as the raw object, not as
      // a string.
      vResult = ((IWServiceAvecResultat) vService).hGetResultat((IHDialog) wGetDialogFromCtx(pCtx), fArgs[1] != null ? xArg(pCtx, 1).object() : null).hGetValue();
    }
    return vResult != null && vResult.length() > 0 ? (XObject) new XString(vResult) : XString.EMPTYSTRING;
  }
}
