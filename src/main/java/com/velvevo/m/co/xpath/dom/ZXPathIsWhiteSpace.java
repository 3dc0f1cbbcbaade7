package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XBoolean;
import com.velvevo.xsldom.xpath.objects.XObject;

/**
 * Teste si une chaine n'est faite que de blancs (vrai pour la chaine vide).
 * <UL><LI>Param 1 : chaine (à défaut la valeur du noeud courant)</UL>
 */
public class ZXPathIsWhiteSpace extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathIsWhiteSpace() { super(0, 1); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vString = fArgs[0] != null ? xArg(pCtx, 0).str() : hGetNodeToString(pCtx.getCurrentNode());
    // A null string, like an empty one, skips the loop and gives true. Blanks follow
    // Character.isWhitespace, so a non-breaking space is not blank.
    if (vString != null) for (int i = 0; i < vString.length(); i++) {
      if (!Character.isWhitespace(vString.charAt(i))) return XBoolean.S_FALSE;
    }
    return XBoolean.S_TRUE;
  }
}
