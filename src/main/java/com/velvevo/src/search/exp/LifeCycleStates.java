/*
 * Expression that filters documents on life-cycle data: the states, a date compared with an
 * operator, and an lcBys value, each held as an ISearchFunction that starts as ConstantFunc.NULL.
 * If any of the attributes lcStates, lcDate or lcBys is present, only attributes are read and no
 * child handler is returned. Otherwise the SAX handler reads nested lcStates, lcDate and lcBys
 * elements.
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
 * Sélectionne les docs selon leur état de cycle de vie.
 * <br>#default : Seulement l'état par défaut
 */
public class LifeCycleStates extends ExpBase {

	public static String ID = "LifeCycleStates";

	/**
	 * Value for lcStates that keeps only the default state.
	 */
	public static String DEFAULT_STATE = "#default";
	
	protected ISearchFunction fLcStates = ConstantFunc.NULL; 
	
	protected ISearchFunction fLcDate = ConstantFunc.NULL; 
	/**
	 * Operator for the lcDate comparison, normalized by OperatorNumbers.getOperator; it stays null
	 * until set through XML or setLcDateOp.
	 */
	protected String fLcDateOp;
	
	protected ISearchFunction fLcBys = ConstantFunc.NULL; 
	
	
	@Override
	public String getIdExp() {
		return ID;
	}

	public ISearchFunction getLcStates() {
		return fLcStates;
	}

	public ISearchFunction getLcDate() {
		return fLcDate;
	}

	public String getLcDateOp() {
		return fLcDateOp;
	}

	public ISearchFunction getLcBys() {
		return fLcBys;
	}

	public void setLcStates(ISearchFunction pLcStates) {
		fLcStates = pLcStates;
	}

	/**
	 * Only this setter returns this for chaining; it wraps the state string in a constant.
	 */
	public LifeCycleStates setLcStates(String pState) {
		fLcStates = new ConstantFunc(pState);
		return this;
	}
	public void setLcDate(ISearchFunction pLcDate) {
		fLcDate = pLcDate;
	}

	public void setLcDateOp(String pOperator) {
		fLcDateOp = OperatorNumbers.getOperator(pOperator);
	}

	public void setLcBys(ISearchFunction pLcBys) {
		fLcBys = pLcBys;
	}

	
	@Override
	public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
		String vLcStates = pAtts.getValue("lcStates");
		String vLcDate = pAtts.getValue("lcDate");
		String vLcBys = pAtts.getValue("lcBys");
		// One attribute is enough to take this path, so with lcStates as an attribute and lcDate
		// as a child element, the child is never read.
		if(vLcStates != null || vLcDate != null || vLcBys != null) {
			if(vLcStates != null) {
				fLcStates = new ConstantFunc(vLcStates);
			}
			if(vLcDate != null) {
				fLcDate = new ConstantFunc(vLcDate);
				// The date operator is read from "opDt" on the same element, and only when lcDate
				// is given.
				setLcDateOp(pAtts.getValue("opDt"));
			}
			if(vLcBys != null) {
				fLcBys = new ConstantFunc(vLcBys);
			}
			return null;
		} else {
			return new SaxHandlerExpBase() {
				@Override
				protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
					if(pLocalName == "lcStates") {
						fLcStates = newFunc(pAttributes);
					} else if(pLocalName == "lcDate") {
						// A nested lcDate element carries its own opDt attribute, which sets the
						// operator before the function is built from that element.
						setLcDateOp(pAttributes.getValue("opDt"));
						fLcDate = newFunc(pAttributes);
					} else if(pLocalName == "lcBys") {
						fLcBys = newFunc(pAttributes);
					}
					return false;
				}
			};
		}
	}

}
