/*
 * Holds an operator and a value function on top of a unary sub-expression. initFromXml validates
 * the op attribute first. It then takes the value either from a value attribute, parsed through
 * OperatorNumbers with that operator, or from a value child element read by ValueSaxHandler.
 * Without either, the value stays ConstantFunc.ZEROINT.
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExpUnarySubBase;
import com.velvevo.src.search.helpers.util.OperatorNumbers;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

public class OccurencesSubExp extends ExpUnarySubBase {
  public static String ID = "OccurencesSubExp";

  protected String fOperator;
  protected ISearchFunction fValue = ConstantFunc.ZEROINT;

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
    // Unknown operators raise ScException, naming the expression and the given text.
    fOperator = OperatorNumbers.getOperator(pOperator);
    if(fOperator==null) {
      throw new ScException("Syntax error in "+getIdExp()+" operator "+pOperator+" unknown.");
    }
  }
  
  public void setValue(ISearchFunction pValue) {
    fValue = pValue;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    // Must run first, because getFuncInt below reads the normalized fOperator.
    setOperator(pAtts.getValue("op"));
    String vValue = pAtts.getValue("value");
    if(vValue!=null) {
      fValue = OperatorNumbers.getFuncInt(fOperator, vValue);
      return new UnarySubExpSaxHandler();
    } else {
      return new ValueSaxHandler();
    }
  }
  
  public class ValueSaxHandler extends UnarySubExpSaxHandler{
    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      if(pLocalName=="value") {
        fValue = newFunc(pAttributes);
        return true;
      } else {
        return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
      }
    }
  }
}
