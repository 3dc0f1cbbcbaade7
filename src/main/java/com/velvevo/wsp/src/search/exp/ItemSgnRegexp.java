/*
 * Search expression holding a regular expression under the name regexpSgn. The pattern is taken
 * either from the regexpSgn attribute, compiled at once, or from a nested regexpSgn element that
 * newFunc turns into a search function.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class ItemSgnRegexp extends ExpBase{

  public static String ID = "ItemSgnRegexp";
  /**
   * Left as ConstantFunc.NULL when the fragment supplies no regexpSgn in either form.
   */
  protected ISearchFunction fRegexpSgn = ConstantFunc.NULL;

  @Override
  public String getIdExp() {
    return ID;
  }

  public ISearchFunction getRegexpSgn() {
    return fRegexpSgn;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    String vRegexpSgn = pAtts.getValue("regexpSgn");            
    if (vRegexpSgn != null ) {
      this.fRegexpSgn = new ConstantFunc(Pattern.compile(vRegexpSgn));
      return null;
    }else{
      // This handler captures only regexpSgn elements and, unlike the property-based handlers,
      // calls no inherited xStartElement.
      return new SaxHandlerExpBase(){
        // < [ regexpSgn ]
        protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
          if( pLocalName == "regexpSgn" ) {
            fRegexpSgn = newFunc(pAttributes);
          }
          return false;
        }
      };
    }
  }
}
