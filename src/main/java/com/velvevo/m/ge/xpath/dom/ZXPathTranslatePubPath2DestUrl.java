/*
 * Exposes a one-argument XPath function that turns a publication path into a destination URL
 * through the dialog's generator. The path is resolved to a publication URI, translated to a
 * destination URI, and then resolved to a URL, with the generator handling each step.
 */
package com.velvevo.m.ge.xpath.dom;

import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * <p>Accepte un chemin de publication en argument dans le cas d'un generateur utilisant un root. Si aucun root, utiliser '/'.
 * <p>L'url correspondante est retournee.
 */
public class ZXPathTranslatePubPath2DestUrl extends ZXPath {

  /**
   * Single argument, evaluated as a string on each call.
   */
  protected Expression fArgPubPath = null;

  /** @see com.velvevo.m.co.xpath.dom.ZXPath#checkNumberArgs(int) */
  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 1) throw new WrongNumberArgsException("1");
  }

  /** @see com.velvevo.m.co.xpath.dom.ZXPath#setArg(Expression, int) */
  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    switch (pArgNum) {
      case 0:
        fArgPubPath = pArg;
        return;
    }
    throw new WrongNumberArgsException("1");
  }

  /** @see com.velvevo.xsldom.xpath.Expression#execute(com.velvevo.xsldom.xpath.XPathContext) */
  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    // The generator is obtained through ZXPathGetGeneratorProperty from the dialog in the context.
    IGenerator vGen = ZXPathGetGeneratorProperty.getGenerator(wGetDialogFromCtx(pCtx));
    String vPubPath = fArgPubPath.execute(pCtx).str();
    // Two generator calls are chained here: the path becomes a publication URI, which then becomes
    // a destination URI.
    String vDestUri = vGen.translatePubUri2DestUri(vGen.resolvePubPath2PubUri(vPubPath));
    String vDestUrl = vGen.resolveDestUri2DestUrl(vDestUri);
    // A null URL from the generator becomes the empty string, so the function always returns a
    // string.
    return vDestUrl != null ? new XString(vDestUrl) : XString.EMPTYSTRING;
  }
}
