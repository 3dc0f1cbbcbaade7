/*
 * Accepts a source node only when its entire srcUri fully matches a regular expression parsed as
 * one string parameter from the expression.
 */
package com.velvevo.src.filter

import com.velvevo.src.ISrcNode

import eu.velvevo.commons.util.collections.IPredicate
import eu.velvevo.commons.util.collections.PredicateUtils
import eu.velvevo.commons.util.lang.MutableInt

import java.util.regex.Pattern

class SrcNodePredicatesClosure1x1 internal constructor(exp: CharSequence, offset: MutableInt, end: Int) : IPredicate<ISrcNode>{
	var fRegexp: Pattern

	init{
		fRegexp = Pattern.compile(PredicateUtils.getStringParam(exp, offset,end).toString())
	}
	override fun match(pEntry: ISrcNode): Boolean {
		// matches() needs the whole URI to fit, so the pattern foo accepts only the URI foo.
		return fRegexp.matcher(pEntry.srcUri).matches()
	}
}
