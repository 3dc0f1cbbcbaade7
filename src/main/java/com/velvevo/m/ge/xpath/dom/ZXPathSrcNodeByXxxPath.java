/*
 * Exposes an XPath function that resolves an optional path string through the dialog's generator
 * into a source node and returns that node wrapped in an XObject. The path is evaluated, then
 * passed to resolveXxxPath, then to getSourceFromXxxUri. Each of these steps can end the call
 * early with XOBJECT_NULL.
 */
package com.velvevo.m.ge.xpath.dom;

import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.m.ge.generator.IXxxUri;
import com.velvevo.src.ISrcNode;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.dialog.IDialog;

public class ZXPathSrcNodeByXxxPath extends ZXPath {

  protected Expression fArgXxxPath = null;

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    // Zero or one argument is accepted; with none, the call always returns XOBJECT_NULL.
    if (pArgNum > 1) throw new WrongNumberArgsException("0 or 1");
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    switch (pArgNum) {
      case 0:
        fArgXxxPath = pArg;
        return;
    }
    throw new WrongNumberArgsException("0 or 1");
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    // wGetAsString converts the evaluated argument, and a null result is handled the same way as a
    // missing argument.
    String vXxxPath = fArgXxxPath == null ? null : wGetAsString(pCtx, fArgXxxPath.execute(pCtx));
    if (vXxxPath == null) return XOBJECT_NULL;
    
    IAgent vAgent = wGetAgentFromCtx(pCtx);
    IDialog vDialog = wGetDialogFromCtx(pCtx);
    IGenerator vGenerator = ZXPathGetGeneratorProperty.getGenerator(vDialog);
    IXxxUri vXxxUri = vGenerator.resolveXxxPath(vXxxPath, vDialog, vAgent); 
    // A path the generator cannot resolve gives XOBJECT_NULL, not an exception.
    if (vXxxUri == null) return XOBJECT_NULL;
    
    ISrcNode vSrc = vGenerator.getSourceFromXxxUri(vXxxUri, vDialog); 
    if (vSrc == null) return XOBJECT_NULL;
    // The ISrcNode object itself is wrapped, not a DOM view of it.
    return new XObject(vSrc);
  }
}
