/*
 * Expression that selects documents by the user who last modified them. The users are held as an
 * ISearchFunction that starts as an empty-string constant. initFromXml takes them from a "users"
 * attribute when present, or else returns a SAX handler that builds the function from a nested
 * "users" element. No setter exists, so XML is the only way to change the value.
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Sélectionne les docs modifiés par le user
 */
public class LastUser extends ExpBase {

	public static String ID = "LastUser";
	
	protected ISearchFunction fUsers = ConstantFunc.EMPTYSTRING; 

	@Override
	public String getIdExp() {
		return ID;
	}

	public ISearchFunction getUsers() {
		return fUsers;
	}

	@Override
	public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
		// A present attribute ends parsing with no child handler, so a nested users element is
		// then ignored.
		String vUsers = pAtts.getValue("users");
		if(vUsers != null) {
			if(vUsers != null) {
				fUsers = new ConstantFunc(vUsers);
			}
			return null;
		} else {
			return new SaxHandlerExpBase() {
				@Override
				protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
					if(pLocalName == "users") {
						fUsers = newFunc(pAttributes);
					}
					return false;
				}
			};
		}
	}

}
