/*
 * Search expression holding a set of source types as one integer, read from the srcTypes attribute
 * or from a nested srcTypes element.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

public class ItemSrcType extends ExpBase{

  /**
   * Each constant is a distinct power of two, so a sum such as 9 splits uniquely into SRCTYPE_WSP
   * (1) and SRCTYPE_ITEMFILE (8).
   */
  public static final int SRCTYPE_WSP = 1;
  public static final int SRCTYPE_SPACE = 2;
  public static final int SRCTYPE_ITEMFOLDER = 4;
  public static final int SRCTYPE_ITEMFILE = 8;
  public static final int SRCTYPE_RESFOLDER = 16;
  public static final int SRCTYPE_RESFILE = 32;

  public static String ID = "ItemSrcType";
  /**
   * Defaults to zero, which contains none of the type bits, when neither form is given.
   */
  protected ISearchFunction fSrcTypes = ConstantFunc.ZEROINT;

  @Override
  public String getIdExp() {
    return ID;
  }

  public ISearchFunction getSrcTypes() {
    return fSrcTypes;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    String vTypes = pAtts.getValue("srcTypes");            
    if (vTypes != null ) {
      // Integer.parseInt throws NumberFormatException on non-numeric text, which makes initFromXml
      // fail.
      fSrcTypes = new ConstantFunc(Integer.parseInt(vTypes));
      return null;
    }else{
      return new SaxHandlerExpBase(){
        // < [ srcTypes ]
        protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
          if( pLocalName == "srcTypes" ) {
            fSrcTypes = newFunc(pAttributes);
          }
          return false;
        }
      };
    }
  }
}
