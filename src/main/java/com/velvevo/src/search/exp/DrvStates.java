/*
 * Expression holding the drv states used to select documents, as an ISearchFunction that starts as
 * an empty-string constant and is changed only by initFromXml. The value comes from a "drvStates"
 * attribute when present; otherwise the returned SAX handler builds it from a nested "drvStates"
 * element.
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Sélectionne si nécessaire les docs en gérant les drvStates.
 * <br>Si drvStates="" : Déduit la valeur par défaut.
 */
public class DrvStates extends ExpBase {

	public static String ID = "DrvStates";
	
	protected ISearchFunction fDrvStates = ConstantFunc.EMPTYSTRING; 

	@Override
	public String getIdExp() {
		return ID;
	}

	public ISearchFunction getDrvStates() {
		return fDrvStates;
	}

	@Override
	public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
		// With the attribute present, no child handler is returned, so nested drvStates elements
		// are not read.
		String vDrvStatuses = pAtts.getValue("drvStates");
		if(vDrvStatuses != null) {
			if(vDrvStatuses != null) {
				fDrvStates = new ConstantFunc(vDrvStatuses);
			}
			return null;
		} else {
			return new SaxHandlerExpBase() {
				@Override
				protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
					if(pLocalName == "drvStates") {
						fDrvStates = newFunc(pAttributes);
					}
					return false;
				}
			};
		}
	}

}
