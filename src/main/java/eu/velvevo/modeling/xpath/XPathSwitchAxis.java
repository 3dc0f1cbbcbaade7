/*
 * XPath function that takes an agent code and an optional axis, and returns that code with its
 * axis suffix replaced or removed. setArg stores the arguments by position, and xExecute evaluates
 * each one present as a string before rewriting the code.
 */
package eu.velvevo.modeling.xpath;

import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * Change une axe dans un idAgent
 */
public class XPathSwitchAxis extends ZXPath {

  protected Expression fCodeAgent = null;
  protected Expression fAxis = null;
  
  private static final long serialVersionUID = -2540327168347446112L;

  
  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    // At most two arguments are allowed. Fewer, even zero, pass this check and leave the missing
    // expressions null.
    if (pArgNum > 2)
      throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if   (0 == pArgNum) 
      fCodeAgent = pArg;
    else if   (1 == pArgNum) 
      fAxis = pArg;
    else 
      throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vCdAgent = (fCodeAgent != null)?fCodeAgent.execute(pCtx).str():null;
    String vAxis = (fAxis != null)?fAxis.execute(pCtx).str():null;
    
    if (vCdAgent != null && vCdAgent.length() > 0) {
      int vEndAgtBagId = vCdAgent.indexOf(';');
      if (vEndAgtBagId >= 0) {
        // The '_A' suffix is searched only after the first ';', so an '_A' that appears before it
        // is kept.
        int vEnd = vCdAgent.indexOf("_A",vEndAgtBagId);
        if (vAxis != null && vAxis.length() > 0) {
          StringBuilder vBuf = new StringBuilder(vCdAgent.length() + vAxis.length() + "_A".length());
          // Example: 'x;y_Aold' with axis 'new' gives 'x;y_Anew', and 'x;y' with no suffix gives
          // 'x;y_Anew' too.
          vBuf.append((vEnd < 0)?vCdAgent:vCdAgent.substring(0,vEnd)).append("_A").append(vAxis);
          return new XString (vBuf.toString());
        }
        else {
          // An absent or empty axis only strips the suffix, so 'x;y_Aold' becomes 'x;y'.
          return new XString ((vEnd < 0)?vCdAgent:vCdAgent.substring(0,vEnd));
        }
      }
    }
    // A code that is null, empty or has no ';' yields the empty string, not the input.
    return XString.EMPTYSTRING;
  }
}
