/*
 * Search expression that tests a named, possibly multi-valued property against a numeric value
 * with an operator. initFromXml reads the property name, the multi-value setting and the op
 * attribute. It then takes the value from a value attribute as a double constant or, if that
 * attribute is absent, from a nested value element through ValueSaxHandler.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExpPropNameBase;
import com.velvevo.src.search.helpers.base.ExpPropNameMultiValBase;
import com.velvevo.src.search.helpers.util.ObjectConverter;
import com.velvevo.src.search.helpers.util.OperatorNumbers;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

public class ItemPropsNumber extends ExpPropNameMultiValBase {

  public static String ID = "ItemPropsNumber";
  protected String fOperator;
  /**
   * Stays ConstantFunc.NULL until initFromXml or setValue supplies a function.
   */
  protected ISearchFunction fValue = ConstantFunc.NULL;

  public class ValueSaxHandler extends ExpPropNameBase.PropNameSaxHandler {
    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // < [value]
      if (pLocalName == "value") {
        fValue = newFunc(pAttributes);
      }
      // Delegating after the capture keeps the inherited property-name handling running for every
      // element.
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    boolean vPropNameOk =initPropName(pAtts);
    initMultiValued(pAtts);
    setOperator(pAtts.getValue("op"));
    String vValue = pAtts.getValue("value");            
    if (vValue != null ) {
      fValue = new ConstantFunc(ObjectConverter.getDouble(vValue));
      // Even with an inline value, a property-name handler is returned when initPropName reported
      // failure from the attributes.
      return vPropNameOk ? null : new ExpPropNameBase.PropNameSaxHandler();
    } else {
      return new ValueSaxHandler();
    }
  }

  @Override
  public String getIdExp() {
    return ID;
  }

  public String getOperator() {
    return fOperator;
  }
  
  public ISearchFunction getValue() {
    return fValue;
  }
  
  public void setOperator(String pOperator) {
    fOperator = OperatorNumbers.getOperator(pOperator);
    // An unrecognised operator fails at parse time with an ScException that names this
    // expression's ID.
    if( fOperator == null) {
      throw new ScException("Syntax error in "+getIdExp()+" operator "+pOperator+ " unknown.");
    }
  }

  public void setValue(ISearchFunction pValue) {
    fValue = pValue;
  }

}
