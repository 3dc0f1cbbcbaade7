/*
 * Builds a predicate from parsed parameters: field name, regex, an optional null result and an
 * optional list mode. It tests a node's named field with full-match semantics, matching set values
 * element by element per the mode and other values by their string form.
 */
package com.velvevo.src.filter

import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.fields.SrcFeatureFields
import com.velvevo.src.filter.SrcNodePredicates.EListMatchChoice

import eu.velvevo.commons.util.collections.IPredicate
import eu.velvevo.commons.util.collections.PredicateUtils
import eu.velvevo.commons.util.lang.MutableInt
import eu.velvevo.commons.util.lang.Options

import java.util.regex.Pattern

class SrcNodePredicatesClosure2x1 internal constructor(exp: CharSequence, offset: MutableInt, end: Int) : IPredicate<ISrcNode> {
	val params: Iterator<CharSequence>
	val fieldName: String
	val regexp: Pattern
	val returnIfNull: Boolean
	val listMatchChoice: EListMatchChoice
	
	init{
		// The first two parameters are required, and next() throws NoSuchElementException if
		// either is absent.
		params = PredicateUtils.getParams(exp, offset, end).iterator()
		fieldName = params.next().toString()
		regexp = Pattern.compile(params.next().toString())
		returnIfNull = if(params.hasNext()) Options.isTrue(params.next()) else false
		// An unknown mode name makes valueOf throw IllegalArgumentException.
		listMatchChoice = if(params.hasNext()) EListMatchChoice.valueOf(params.next().toString()) else EListMatchChoice.atLeastOne
	}

	override fun match(pEntry: ISrcNode): Boolean {
		val value = SrcFeatureFields.getField(pEntry, this.fieldName)
		return when (value) {
			null -> returnIfNull
			is Set<*> -> when (listMatchChoice) 
			{
				EListMatchChoice.atLeastOne	-> value.firstOrNull { regexp.matcher(java.lang.String.valueOf(it)).matches() } != null
				// For an empty set, firstOrNull() gives null, which is then matched as the text
				// null.
				EListMatchChoice.firstValue	-> regexp.matcher(value.firstOrNull().toString()).matches()
				EListMatchChoice.all		-> value.all { regexp.matcher(java.lang.String.valueOf(it)).matches() }
			}
		else -> regexp.matcher(value.toString()).matches()
		}
	}
}
