/*
 * Search expression matching items whose title fits a regular expression. initFromXml takes the
 * pattern either from a regexp attribute or from a regexp child element read as a function.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * Items dont le titre correspond à une expression régulière (attribut ou élément fils <code>regexp</code>).
 */
public class ItemTitleRegexp extends ExpBase {

  public static String ID = "ItemTitleRegexp";

  /**
   * Holds ConstantFunc.NULL until initFromXml or setRegexp sets a function.
   */
  protected ISearchFunction fRegexp = ConstantFunc.NULL;

  @Override
  public String getIdExp() {
    return ID;
  }

  public ISearchFunction getRegexp() {
    return fRegexp;
  }

  public void setRegexp(ISearchFunction pRegexp) {
    fRegexp = pRegexp;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    // When the attribute is present, it is compiled once into a constant function and null is
    // returned, so no child element is parsed. An invalid pattern throws from Pattern.compile.
    String vRegexp = pAtts.getValue("regexp");
    if (vRegexp != null) {
      fRegexp = new ConstantFunc(Pattern.compile(vRegexp));
      return null;
    }
    // Otherwise the returned handler replaces fRegexp with the function built from a regexp
    // child's attributes and returns true to claim that element. It returns false for any other
    // element.
    return new SaxHandlerExpBase() {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
        if (pLocalName == "regexp") {
          fRegexp = newFunc(pAttributes);
          return true;
        }
        return false;
      }
    };
  }
}
