/*
 * Search expression holding a regular expression as a function, set either from a Pattern in code
 * or from XML. A regexp attribute is compiled at once and no handler is returned. Otherwise a
 * handler takes the function from a regexp child element.
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class RegexpUri extends ExpBase {
  public static String ID = "RegexpUri";

  /**
   * Stays null until a constructor, a setter or XML supplies one.
   */
  protected ISearchFunction fRegexp = null;
  
  public RegexpUri() {
  }

  public RegexpUri(Pattern pRegexp) {
    fRegexp = new ConstantFunc(pRegexp);
  }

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

  public void setRegexp(Pattern pRegexp) {
    fRegexp = new ConstantFunc(pRegexp);
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    String vRegExp = pAtts.getValue("regexp");
    if (vRegExp != null) {
      // Pattern.compile throws PatternSyntaxException for invalid syntax, during parsing.
      fRegexp = new ConstantFunc(Pattern.compile(vRegExp));
    } else {
      return new SaxHandlerExpBase() {
        @Override
        protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
          if (pLocalName == "regexp") {
            fRegexp = newFunc(pAttributes);
          }
          return false;
        }
      };
    }
    return null;
  }

}
