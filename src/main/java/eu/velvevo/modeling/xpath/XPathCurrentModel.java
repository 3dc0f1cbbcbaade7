package eu.velvevo.modeling.xpath;

import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import eu.velvevo.core.agt.IAgent;

/**
 * fonction xpath permettant d'obtenir la partie du code nécessaire pour demander l'adressage du modèle qui spécifie le code
 * supprime la derniere partie après un "_A"
 */
public class XPathCurrentModel extends ZXPath {

  public boolean canTraverseOutsideSubtree() {
    return false;
  }

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    // This function takes no argument, so any argument is rejected.
    throw new WrongNumberArgsException("0");
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    IAgent vAgent = wGetAgentFromCtx(pCtx).getAgtPrinc();
    String vCodeAgt = vAgent.getAgtCodeAsString();
    // Strips a trailing "_A" axis suffix, e.g. "m.mco_Ax" becomes "m.mco". The code is kept when
    // "_A" is at index 0 or lies before the last ';', so only the final segment is trimmed.
    int vIdx = vCodeAgt.lastIndexOf("_A");
    if (vIdx > 0 && vIdx > vCodeAgt.lastIndexOf(';')) {
      vCodeAgt = vCodeAgt.substring(0, vIdx);
    }
    return new XString(vCodeAgt);
  }
}
