/*
 * Date flavour of ItemPropsNumber with the same property-name, multi-value and operator parsing,
 * except that an inline value goes through OperatorNumbers.getFuncLong; a nested value element
 * still uses the inherited ValueSaxHandler.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpPropNameBase;
import com.velvevo.src.search.helpers.util.OperatorNumbers;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

public class ItemPropsDate  extends ItemPropsNumber {

  public static String ID = "ItemPropsDate";

  @Override
  public String getIdExp() {
    return ID;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    boolean vPropNameOk = initPropName(pAtts);
    initMultiValued(pAtts);
    setOperator(pAtts.getValue("op"));
    String vValue = pAtts.getValue("value");            
    if (vValue != null ) {
      // Relies on setOperator having already stored the recognised operator in fOperator, since
      // getFuncLong is given that stored operator.
      fValue = OperatorNumbers.getFuncLong(fOperator, vValue);
      return vPropNameOk ? null : new ExpPropNameBase.PropNameSaxHandler();
    } else {
      return new ValueSaxHandler();
    }
  }



}
