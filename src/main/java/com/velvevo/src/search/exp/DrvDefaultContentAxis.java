/*
 * Expression holding which content axis to use by default, as an ISearchFunction that starts as an
 * empty-string constant. initFromXml takes the value from a "defaultContentAxis" attribute when
 * present. Otherwise it returns a SAX handler that builds the function from a nested
 * "defaultContentAxis" element. There is no setter, so the value changes only through XML parsing.
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Si vide : Déduit la valeur par défaut.
 * <br>sinon, utiliser "#master" pour désigner l'axe maître.
 */
public class DrvDefaultContentAxis extends ExpBase {

	public static String ID = "DrvDefaultContentAxis";

	/**
	 * Value to put in defaultContentAxis to select the master axis.
	 */
	public static String MASTER_AXIS = "#master";
	
	protected ISearchFunction fDefaultContentAxis = ConstantFunc.EMPTYSTRING; 
	
	@Override
	public String getIdExp() {
		return ID;
	}

	public ISearchFunction getDefaultContentAxis() {
		return fDefaultContentAxis;
	}

	@Override
	public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
		// An empty attribute still counts as present and keeps the empty value.
		String vDefaultContentAxis = pAtts.getValue("defaultContentAxis");
		if(vDefaultContentAxis != null) {
			if(vDefaultContentAxis != null) {
				fDefaultContentAxis = new ConstantFunc(vDefaultContentAxis);
			}
			return null;
		} else {
			return new SaxHandlerExpBase() {
				@Override
				protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
					if(pLocalName == "defaultContentAxis") {
						fDefaultContentAxis = newFunc(pAttributes);
					}
					return false;
				}
			};
		}
	}

}
