/*
 * Compiles the words of a predicate formula into tests on source nodes. FACTORY reads the next
 * word and looks it up first among the variables in sVars, then among the function factories in
 * sFunctions. A function factory parses its own parameters from the same expression position. The
 * init block registers two functions, one matching the node URI and one matching a named feature
 * field, plus two content-status variables.
 */
package com.velvevo.src.filter

import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.fields.SrcFeatureFields
import eu.velvevo.commons.util.collections.IPredicate
import eu.velvevo.commons.util.collections.IPredicateFactory
import eu.velvevo.commons.util.collections.PredicateUtils
import eu.velvevo.commons.util.lang.Options
import eu.velvevo.commons.util.lang.ScException
import java.util.HashMap
import java.util.regex.Pattern

object SrcNodePredicates {

  enum class EListMatchChoice {
    /** Compare if at least one item match */
    atLeastOne,
    /** Compare if all items match */
    all,
    /** Compare the first match and ignore potential others */
    firstValue
  }

  val FACTORY: IPredicateFactory<ISrcNode>
      = IPredicateFactory { pExp, pOffset, pEnd ->
        PredicateUtils.eatWhiteSpace(pExp, pOffset, pEnd)
        val vWord = PredicateUtils.getWord(pExp, pOffset, pEnd).toString()
        if (vWord.isEmpty()) {
          // An empty word yields PREDICATE_TRUE, so a blank formula accepts every node.
          return@IPredicateFactory IPredicate.PREDICATE_TRUE as IPredicate<ISrcNode>
        }
        val vVar = sVars[vWord] // Variables
        if (vVar != null) {
          return@IPredicateFactory vVar
        }
        // A word that is neither a variable nor a function fails compilation with an ScException
        // naming the word and the whole expression.
        val factory = sFunctions[vWord] ?: throw ScException("Unknown expression : $vWord in $pExp") // Functions
        factory.compilePredicate(pExp, pOffset, pEnd)
      }

  internal var sVars: MutableMap<String, IPredicate<ISrcNode>> = HashMap()

  internal var sFunctions: MutableMap<String, IPredicateFactory<ISrcNode>> = HashMap()

  init {
    sFunctions["srcUriMatch"] = IPredicateFactory { pExp, pOffset, pIdx ->
      PredicateUtils.eatWhiteSpace(pExp, pOffset, pIdx)
      object : IPredicate<ISrcNode> {
        var fRegexp: Pattern
            = Pattern.compile(PredicateUtils.getStringParam(pExp, pOffset, pIdx).toString())

        override fun match(pEntry: ISrcNode): Boolean {
          // matches() requires the whole URI to fit the pattern, not just a substring.
          return fRegexp.matcher(pEntry.srcUri).matches()
        }
      }
    }

    sFunctions["srcFieldMatch"] = IPredicateFactory { pExp, pOffset, pIdx ->
      PredicateUtils.eatWhiteSpace(pExp, pOffset, pIdx)
      object : IPredicate<ISrcNode> {
        // Parameters are read in order: field name, regex, an optional null result (default
        // false), then an optional EListMatchChoice name (default atLeastOne).
        val params = PredicateUtils.getParams(pExp, pOffset, pIdx).iterator()

        val fieldName = params.next().toString()
        val regexp = Pattern.compile( params.next().toString())
        val returnIfNull = if (params.hasNext()) Options.isTrue(params.next()) else false
        // valueOf throws IllegalArgumentException if the name is not exactly one of the enum
        // constants.
        val listMatchChoice = if (params.hasNext()) EListMatchChoice.valueOf(params.next().toString()) else EListMatchChoice.atLeastOne

        override fun match(pEntry: ISrcNode): Boolean {
          val value = SrcFeatureFields.getField(pEntry, fieldName)
          return when {
            value == null  -> returnIfNull
            // Only Set values get per-item handling; any other value, including other collections,
            // is matched through its toString.
            value is Set<*> -> {
              when (listMatchChoice){
                EListMatchChoice.atLeastOne -> value.firstOrNull { regexp.matcher(it.toString()).matches()    }!=null
                // On an empty set, firstOrNull gives null, so the regex is tested against the text
                // "null".
                EListMatchChoice.firstValue -> regexp.matcher(value.firstOrNull().toString()).matches()
                // all returns true for an empty set.
                EListMatchChoice.all        -> value.all { regexp.matcher(it.toString()).matches()}
              }
            }
            else              -> regexp.matcher(value.toString()).matches()
          }

        }
      }
    }

    // content status 2: folder, 1: file
    sVars["isFolder"] = IPredicate { pEntry -> pEntry.getContentStatus() == 2 }
    sVars["isFile"] = IPredicate { pEntry -> pEntry.getContentStatus() == 1 }
  }
}
