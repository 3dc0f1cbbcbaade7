/*
 * Search expression that matches a named, possibly multi-valued property against a regular
 * expression. initFromXml reads the property name and the multi-value setting. It then takes the
 * pattern from a regexp attribute or, when that attribute is absent, from a nested regexp element
 * handled by RegexpSaxHandler.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExpPropNameBase;
import com.velvevo.src.search.helpers.base.ExpPropNameMultiValBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class ItemPropsRegexp extends ExpPropNameMultiValBase {

  public static String ID = "ItemPropsRegexp";
  /**
   * Remains ConstantFunc.NULL if neither the regexp attribute nor a nested regexp element is
   * found.
   */
  protected ISearchFunction fRegexp = ConstantFunc.NULL;

  public class RegexpSaxHandler extends ExpPropNameBase.PropNameSaxHandler {
    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // < [regexp]
      if (pLocalName == "regexp") {
        fRegexp = newFunc(pAttributes);
      }
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    boolean vPropNameOk = initPropName(pAtts);
    initMultiValued(pAtts);
    String vRegexp = pAtts.getValue("regexp");
    if (vRegexp != null) {
      // The pattern is compiled at parse time, so invalid syntax throws PatternSyntaxException out
      // of initFromXml.
      this.fRegexp = new ConstantFunc(Pattern.compile(vRegexp));
      return vPropNameOk ? null : new ExpPropNameBase.PropNameSaxHandler();
    } else {
      return new RegexpSaxHandler();
    }
  }

  @Override
  public String getIdExp() {
    return ID;
  }

  public ISearchFunction getRegexp() {
    return fRegexp;
  }
}
