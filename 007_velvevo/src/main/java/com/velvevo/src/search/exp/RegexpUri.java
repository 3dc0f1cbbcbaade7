/*
 * Search expression holding a compiled regular expression, which is set through the constructor,
 * the setter or the regexp XML attribute.
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.util.xml.IFragmentSaxHandler;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class RegexpUri extends ExpBase {

	public static String ID = "com.velvevo.src.search.exp.RegexpUri";

	protected Pattern fRegexp = null;

	public RegexpUri() {
	}

	public RegexpUri(Pattern pRegexp) {
		fRegexp = pRegexp;
	}

	@Override
	public String getIdExp() {
		return ID;
	}

	public Pattern getRegexp() {
		return fRegexp;
	}

	public void setRegexp(Pattern pRegexp) {
		fRegexp = pRegexp;
	}

	@Override
	public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
		String vRegExp = pAtts.getValue("regexp");
		// Pattern.compile throws on invalid syntax, so a bad attribute aborts parsing, and a
		// missing attribute passes null, which throws NullPointerException.
		fRegexp = Pattern.compile(vRegExp);
		return null;
	}

}
