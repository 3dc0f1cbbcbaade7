/*
 * XPath function with one argument, which must evaluate to a wrapped dialog object. For an agent
 * dialog, it returns the entries of getHierarchy as a node-set in iteration order; otherwise it
 * returns XNull.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.NodeSet;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.core.dialog.IDialog;

import java.util.Iterator;

import org.w3c.dom.Node;

public class ZXPathAgentHierarchy extends ZXPath {
  
  /**
   * Set by setArg at index 0 before evaluation; xExecute evaluates it again on each call.
   */
  protected Expression      fArgDialog   = null;
  
  private static final long serialVersionUID = -4392582113592407168L;
  
  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 1) {
      throw new WrongNumberArgsException("1");
    }
  }
  
  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgDialog = pArg;
      return;
    }
    throw new WrongNumberArgsException("1");
  }
  
  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    // wGetDialog does not resolve paths, so a string argument yields XNull.
    IDialog vDialog = wGetDialog(pCtx, fArgDialog.execute(pCtx));
    if (vDialog != null && vDialog instanceof IAgtDialog) {
      Iterator vHierIt = ((IAgtDialog)vDialog).getHierarchy().iterator();
      NodeSet vList = new NodeSet();
      while(vHierIt.hasNext()) {
        // Each entry is cast to Node; a non-node entry throws ClassCastException, which execute
        // wraps in a TransformerException.
        vList.addElement((Node)vHierIt.next());
      }
      return new XNodeSet(vList);
    }
    return XOBJECT_NULL;
  }
}
