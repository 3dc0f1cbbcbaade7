/*
 * Builds a predicate over source nodes from an XML fragment: when the root element starts, its
 * predicate attribute is compiled as a formula with the SrcNodePredicates factory, and
 * getLoadedObject returns the compiled result.
 */
package com.velvevo.src.filter

import com.velvevo.src.ISrcNode
import eu.velvevo.commons.util.collections.IPredicate
import eu.velvevo.commons.util.collections.PredicateFormula
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase
import eu.velvevo.commons.util.xml.IObjectLoader
import org.xml.sax.Attributes

class SrcNodePredicateLoader : FragmentSaxHandlerBase(), IObjectLoader<IPredicate<ISrcNode>> {

  private var predicate: IPredicate<ISrcNode>? = null

  override fun getLoadedObject(): IPredicate<ISrcNode> {
    // Falls back to IPredicate.PREDICATE_TRUE when no root element has been handled yet.
    return predicate ?: IPredicate.PREDICATE_TRUE as IPredicate<ISrcNode>
  }

  @Throws(Exception::class)
  override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
    if (isRootElt) {
      this.predicate = PredicateFormula.compileFormula(pAttributes.getValue("predicate"), SrcNodePredicates.FACTORY)
    }
    return true
  }
}
