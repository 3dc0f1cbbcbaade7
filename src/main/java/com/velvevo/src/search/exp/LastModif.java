/*
 * Expression that compares a document's last modification time with a timestamp in milliseconds,
 * using a comparison operator. OperatorNumbers.getOperator normalizes the operator both when it is
 * set in code and when it is read from the "op" attribute. A "value" attribute is turned into a
 * function by OperatorNumbers.getFuncLong, which receives the operator already parsed. Without
 * that attribute, the value comes from a nested "value" element through the returned SAX handler.
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;
import com.velvevo.src.search.helpers.util.OperatorNumbers;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Sélectionne les docs selon leur date de dernière modification comparée à un point dans le temps
 * <br>value : timeStamp long en ms
 */
public class LastModif extends ExpBase {

	public static String ID = "LastModif";
	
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
		fOperator = OperatorNumbers.getOperator(pOperator);
	}

	public ISearchFunction getValue() {
		return fValue;
	}

	public void setValue(ISearchFunction pTimestamp) {
		fValue = pTimestamp;
	}

	public void setValue(long pTimestamp) {
		// The long is boxed and wrapped in a constant function.
		fValue = new ConstantFunc(Long.valueOf(pTimestamp));
	}

	
	@Override
	public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
		// This has to run before the value is read, because getFuncLong receives fOperator.
		setOperator(pAtts.getValue("op"));
		String vTimestamp = pAtts.getValue("value");
		if(vTimestamp != null) {
			fValue = OperatorNumbers.getFuncLong(fOperator, vTimestamp);
			return null;
		} else {
			return new SaxHandlerExpBase() {
				@Override
				protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
					if(pLocalName == "value") {
						fValue = newFunc(pAttributes);
					}
					return false;
				}
			};
		}
	}

}
