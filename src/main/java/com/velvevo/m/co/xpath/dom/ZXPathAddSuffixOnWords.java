package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * Ajoute un suffixe à chaque mot (séparé par des blancs) d'une chaine ; les blancs sont conservés.
 * <UL><LI>Param 1 : chaine<LI>Param 2 : suffixe</UL>
 * Ex. : addSuffixOnWords('a bc', '*') = 'a* bc*'.
 */
public class ZXPathAddSuffixOnWords extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathAddSuffixOnWords() { super(2, 2); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vStr = wGetAsString(pCtx, xArg(pCtx, 0));
    String vSuffix = wGetAsString(pCtx, xArg(pCtx, 1));
    StringBuilder vBuf = new StringBuilder(vStr.length() + 16);
    boolean vInWord = false;
    for (int i = 0; i < vStr.length(); i++) {
      char vCh = vStr.charAt(i);
      boolean vWhite = Character.isWhitespace(vCh);
      // The suffix goes before the blank that ends a word. Every blank is kept, and leading blanks
      // get no suffix: "a  b" with '*' gives "a*  b*", and "" gives "".
      if (vWhite && vInWord) vBuf.append(vSuffix);
      vInWord = !vWhite;
      vBuf.append(vCh);
    }
    // The last word has no blank after it, so its suffix is added here.
    if (vInWord) vBuf.append(vSuffix);
    return new XString(vBuf.toString());
  }
}
