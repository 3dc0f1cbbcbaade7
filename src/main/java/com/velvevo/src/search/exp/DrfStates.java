/*
 * Expression that carries the DRF states used to filter files, held as an ISearchFunction that
 * starts as an empty-string constant, for which the default is deduced. Code can set the value
 * from a function, a single EDrfState or an EnumSet. It can also come from XML, either as a
 * "drfStates" attribute or, when that attribute is absent, from a nested "drfStates" element
 * through the returned SAX handler.
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.feature.drf.EDrfState;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import eu.velvevo.commons.util.collections.CollectionUtil;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.EnumSet;

import org.xml.sax.Attributes;

/**
 * Sélectionne si nécessaire les fichiers en gérant leur état DRF.
 * <br>Si drfStates="" : Déduit la valeur par défaut.
 */
public class DrfStates extends ExpBase {

	public static String ID = "DrfStates";
	
	protected ISearchFunction fDrfStates = ConstantFunc.EMPTYSTRING; 

	@Override
	public String getIdExp() {
		return ID;
	}

	public ISearchFunction getDrfStates() {
		return fDrfStates;
	}

	/**
	 * Each setter returns this, so calls can be chained while building a query.
	 */
	public DrfStates setDrfStates(ISearchFunction pDrfStates) {
		fDrfStates = pDrfStates;
		return this;
	}

	/**
	 * Stores the state by its enum name in a constant function.
	 */
	public DrfStates setDrfStates(EDrfState pState) {
		fDrfStates = new ConstantFunc(pState.name());
		return this;
	}

	/**
	 * The whole set is flattened into one string by CollectionUtil.join before being wrapped in a
	 * constant.
	 */
	public DrfStates setDrfStates(EnumSet<EDrfState> pStates) {
		fDrfStates = new ConstantFunc(CollectionUtil.join(pStates));
		return this;
	}

	
	@Override
	public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
		// A present attribute, even an empty one, becomes a constant and ends parsing, so nested
		// drfStates elements are then not read.
		String vDrfStatuses = pAtts.getValue("drfStates");
		if(vDrfStatuses != null) {
			if(vDrfStatuses != null) {
				fDrfStates = new ConstantFunc(vDrfStatuses);
			}
			return null;
		} else {
			return new SaxHandlerExpBase() {
				@Override
				protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
					if(pLocalName == "drfStates") {
						fDrfStates = newFunc(pAttributes);
					}
					return false;
				}
			};
		}
	}

}
