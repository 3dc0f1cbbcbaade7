/*
 * Holds the sub-item id function of a named-link expression and reads it from XML, from a
 * subItemId attribute or a subItemId child element, alongside whatever the parent class reads.
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExpNamedLinkBase;
import com.velvevo.src.search.helpers.base.ExpStartPathBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

public class LinkParentsFromSubItem extends ExpNamedLinkBase {

  public static String ID = "LinkParentsFromSubItem";

  /**
   * An empty-string constant until a setter, the attribute or the element replaces it.
   */
  protected ISearchFunction fSubItemId = ConstantFunc.EMPTYSTRING;

  @Override
  public String getIdExp() {
    return ID;
  }

  public ISearchFunction getSubItemId() {
    return fSubItemId;
  }

  /**
   * Both setters return this so calls can be chained; the string form wraps the value in a
   * constant function.
   */
  public ExpStartPathBase setSubItemId(ISearchFunction pSubItemId) {
    fSubItemId = pSubItemId;
    return this;
  }

  public ExpStartPathBase setSubItemId(String pSubItemId) {
    fSubItemId = new ConstantFunc(pSubItemId);
    return this;
  }

  /**
   * An inner class, so it writes the enclosing expression's fSubItemId; elements other than
   * subItemId go to the named-link handler.
   */
  public class LinkParentsFromSubItemSaxHandler extends ExpNamedLinkBase.NamedLinkSaxHandler {

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      if (pLocalName == "subItemId") {
        fSubItemId = newFunc(pAttributes);
        return true;
      }
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }

  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    // A handler is needed when subItemId was not an attribute or the parent class wants to read
    // child elements. The parent's initFromXml always runs, whether or not
    // subItemId was present.
    boolean vNeedSaxHandler = !initSubItemId(pAtts) | super.initFromXml(pAtts) != null;
    return vNeedSaxHandler ? new LinkParentsFromSubItemSaxHandler() : null;
  }

  public boolean initSubItemId(Attributes pAtts) throws Exception {
    // Returns true only when the attribute is present, which tells initFromXml that the id needs
    // no handler.
    String vSubItemId = pAtts.getValue("subItemId");
    if (vSubItemId != null) {
      fSubItemId = new ConstantFunc(vSubItemId);
      return true;
    }
    return false;
  }

}
