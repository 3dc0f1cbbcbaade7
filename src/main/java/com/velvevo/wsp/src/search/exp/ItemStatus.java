/*
 * Search expression that bounds an item status between a minimum and a maximum. initFromXml reads
 * the itemStatusMin and itemStatusMax attributes as integer constants. Unless both were given, it
 * returns a handler that takes either bound from a nested element of the same name.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

public class ItemStatus extends ExpBase{

  /**
   * Default maximum, so with only itemStatusMin="2" the bounds become 2 and Integer.MAX_VALUE.
   */
  protected  static final ISearchFunction MAXINT = new ConstantFunc(Integer.MAX_VALUE);
  public static String ID = "ItemStatus";
  protected ISearchFunction fItemStatusMin = ConstantFunc.ZEROINT;
  protected ISearchFunction fItemStatusMax = MAXINT;

  @Override
  public String getIdExp() {
    return ID;
  }

  public ISearchFunction getItemStatusMin() {
    return fItemStatusMin;
  }

  public ISearchFunction getItemStatusMax() {
    return fItemStatusMax;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    String vStatusMin = pAtts.getValue("itemStatusMin");
    if (vStatusMin != null) {
      fItemStatusMin = new ConstantFunc(Integer.parseInt(vStatusMin));
    }
    String vStatusMax = pAtts.getValue("itemStatusMax");
    if (vStatusMax != null) {
      fItemStatusMax = new ConstantFunc(Integer.parseInt(vStatusMax));
    }
    // With just one attribute, the other bound keeps its default unless a nested element supplies
    // it, and a nested element for the bound already set replaces the attribute value.
    if (vStatusMin != null && vStatusMax != null) {
      return null;
    } else {
      return new SaxHandlerExpBase() {
        // < [ itemStatusMax ] or [ itemStatusMin ]
        protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
          if (pLocalName == "itemStatusMin") {
            fItemStatusMin = newFunc(pAttributes);
          }
          if (pLocalName == "itemStatusMax") {
            fItemStatusMax = newFunc(pAttributes);
          }
          return false;
        }
      };
    }
  }
}
