/*
 * Holds a comparison operator and a long timestamp value for a tasks expression, read from XML: op
 * is normalised through OperatorNumbers, and the value comes from a value attribute or, when that
 * is absent, from a value child element read by the returned handler.
 */
package com.velvevo.src.search.exp.act;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;
import com.velvevo.src.search.helpers.util.OperatorNumbers;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

public class TasksScheduled extends ExpBase {

  public static String ID = "TasksScheduled";

  protected String fOperator;
  protected ISearchFunction fValue;

  @Override
  public String getIdExp() {
    return ID;
  }

  public String getOperator() {
    return fOperator;
  }

  public void setOperator(String pOperator) {
    // Keeps the operator in the form OperatorNumbers.getOperator returns, not the raw text.
    fOperator = OperatorNumbers.getOperator(pOperator);
  }

  public ISearchFunction getValue() {
    return fValue;
  }

  public void setValue(ISearchFunction pTimestamp) {
    fValue = pTimestamp;
  }
  
  public void setValue(long pTimestamp) {
    fValue = new ConstantFunc(Long.valueOf(pTimestamp));
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    // Done before reading the value, because getFuncLong is given fOperator when building the
    // function from the value text.
    setOperator(pAtts.getValue("op"));
    String vTimestamp = pAtts.getValue("value");
    if (vTimestamp != null) {
      fValue = OperatorNumbers.getFuncLong(fOperator, vTimestamp);
      return null;
    } else {
      return new SaxHandlerExpBase() {

        @Override
        protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
          // Only a value element sets the function; any other child element leaves it unchanged.
          if (pLocalName == "value") {
            fValue = newFunc(pAttributes);
          }
          return false;
        }

      };
    }
  }

}
