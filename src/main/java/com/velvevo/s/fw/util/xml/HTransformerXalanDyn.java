/*
 * Xalan transformer whose second constructor sets the given dynamic context's owner to this
 * transformer, installs that context, and uses the stylesheet for namespace resolution.
 */
package com.velvevo.s.fw.util.xml;

import org.apache.xalan.templates.StylesheetRoot;
import org.apache.xalan.transformer.TransformerImpl;

public class HTransformerXalanDyn extends TransformerImpl {

  public HTransformerXalanDyn (StylesheetRoot stylesheet){
    super(stylesheet);
  }

    public HTransformerXalanDyn (StylesheetRoot pStylesheet, HXPathContextDyn pContextDyn) {
        super(pStylesheet);
        pContextDyn.hSetOwnerObject(this);
        this.setXPathContext(pContextDyn);
        this.getXPathContext().setNamespaceContext(pStylesheet);
    }

}
