package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * Code de hachage d'une chaine écrit en lettres minuscules (a-z), utilisable comme identifiant ou nom.
 * <UL><LI>Param 1 : chaine</UL>
 */
public class ZXPathAlphaHash extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathAlphaHash() { super(1, 1); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vStr = wGetAsString(pCtx, xArg(pCtx, 0));
    // hashCode is masked to its unsigned 32-bit value, so every digit is in range; 26^7 exceeds
    // 2^32, hence at most seven letters.
    long vHash = vStr.hashCode() & 0xFFFFFFFFL;
    StringBuilder vBuf = new StringBuilder(7);
    // Base-26 digits, least significant first; do-while yields "a" for hash 0. Example: hash 28
    // gives 'c' then 'b', so "cb".
    do {
      vBuf.append((char) ('a' + (int) (vHash % 26)));
      vHash /= 26;
    } while (vHash > 0);
    return new XString(vBuf.toString());
  }
}
