/*
 * Holds three link filters on top of the start-path expression base: an exact name, a name pattern
 * and a trait filter, each kept as a search function. The filters can be set in code through
 * setters, or from XML through attributes or child elements. initFromXml reads the path and the
 * link attributes first, and returns a SAX handler for child elements only when either part was
 * not found. setLinkFilter sets one mode and resets the other two to ConstantFunc.NULL, whereas
 * the single setters leave the other filters untouched.
 */
package com.velvevo.src.search.helpers.base;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public abstract class ExpNamedLinkBase extends ExpStartPathBase{

  /**
   * Unset filters hold ConstantFunc.NULL rather than a null reference, so code reading them always
   * gets a function object.
   */
  protected ISearchFunction fLinkName = ConstantFunc.NULL;
  protected ISearchFunction fLinkNamePattern = ConstantFunc.NULL;
  protected ISearchFunction fLinkTraitFilter = ConstantFunc.NULL;
  
  public static enum ELinkFilterMode{
    name,
    namePattern,
    trait
  }
  
  /**
   * Wraps the raw string in a constant; trait and name share the plain-string branch, while
   * namePattern compiles it first, so a malformed regex throws PatternSyntaxException here. For
   * example (namePattern, "a.*") yields a constant holding the compiled Pattern.
   */
  public static ISearchFunction buildLinkFilter(final ELinkFilterMode pMode, final String pFilter){
    switch (pMode) {
      case trait:
      case name:
        return new ConstantFunc(pFilter);
      case namePattern:
        return new ConstantFunc(Pattern.compile(pFilter));
      // Reached only if an enum constant has no case above; a null pMode already fails at the
      // switch with NullPointerException.
      default:
        throw new ScException("ELinkFilterMode unknown" + pMode);
    }
  }
  
  public ISearchFunction getLinkName() {
    return fLinkName;
  }

  public ISearchFunction getLinkNamePattern() {
    return fLinkNamePattern;
  }

  public ISearchFunction getLinkTraitFilter() {
    return fLinkTraitFilter;
  }

  public ExpNamedLinkBase setLinkName(final ISearchFunction pLinkName) {
    fLinkName = pLinkName;
    return this;
  }

  public ExpNamedLinkBase setLinkName(final String pLinkName) {
    fLinkName = new ConstantFunc(pLinkName);
    return this;
  }

  public ExpNamedLinkBase setLinkNamePattern(final ISearchFunction pLinkNamePattern) {
    fLinkNamePattern = pLinkNamePattern;
    return this;
  }

  public ExpNamedLinkBase setLinkNamePattern(final Pattern pLinkNamePattern) {
    fLinkNamePattern = new ConstantFunc(pLinkNamePattern);
    return this;
  }

  /**
   * Compiles on every call; an invalid regex throws PatternSyntaxException and leaves the field
   * unchanged.
   */
  public ExpNamedLinkBase setLinkNamePattern(final String pLinkNamePattern) {
    fLinkNamePattern = new ConstantFunc(Pattern.compile(pLinkNamePattern));
    return this;
  }

  public ExpNamedLinkBase setLinkTraitFilter(final ISearchFunction pLinkNameTraitFilter) {
    fLinkTraitFilter = pLinkNameTraitFilter;
    return this;
  }

  public ExpNamedLinkBase setLinkTraitFilter(final String pLinkNameTraitFilter) {
    fLinkTraitFilter = new ConstantFunc(pLinkNameTraitFilter);
    return this;
  }  

  /**
   * Only the chosen filter stays set and the other two go back to NULL, unlike the single setters.
   * A null mode throws NullPointerException at the switch.
   */
  public ExpNamedLinkBase setLinkFilter(final ELinkFilterMode pMode, final ISearchFunction pFilter){
    switch (pMode) {
    case trait:
      setLinkTraitFilter(pFilter);
      fLinkName = ConstantFunc.NULL;
      fLinkNamePattern = ConstantFunc.NULL;
      break;
    case name:
      setLinkName(pFilter);
      fLinkTraitFilter = ConstantFunc.NULL;
      fLinkNamePattern = ConstantFunc.NULL;
      break;
    case namePattern:
      setLinkNamePattern(pFilter);
      fLinkName = ConstantFunc.NULL;
      fLinkTraitFilter = ConstantFunc.NULL;
      break;
    }
    return this;
  }

  /**
   * Converts the string with buildLinkFilter using the same mode, so pattern strings are compiled
   * before the reset logic runs.
   */
  public ExpNamedLinkBase setLinkFilter(final ELinkFilterMode pMode, final String pFilter){
    return setLinkFilter(pMode,buildLinkFilter(pMode,pFilter));
  }

  /**
   * Element names are compared with ==, which matches only when the parser supplies interned local
   * names, as SAX parsers do with string interning enabled.
   */
  public class NamedLinkSaxHandler extends PathSaxHandler{
    protected boolean xStartElement(final String pUri, final String pLocalName, final String pQName, final Attributes pAttributes) throws Exception{
      // linkName is assigned directly and the other two go through setters; in each case the other
      // filters are left as they are.
      if(pLocalName == "linkName") {
        fLinkName = newFunc(pAttributes);
      } else if(pLocalName == "linkNamePattern") {
        setLinkNamePattern(newFunc(pAttributes));
      } else if(pLocalName == "linkTraitFilter") {
        setLinkTraitFilter(newFunc(pAttributes));
      } else return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
      return true;
    }
  }

  public IFragmentSaxHandler initFromXml(final Attributes pAtts) throws Exception {
    // A handler is needed when the path was not fully given by attributes or when no link attribute
    // was found.
    boolean vNeedSaxHandler = !initPath(pAtts);
    // |= does not short-circuit, so the link attributes are read even when the path already needs
    // a handler.
    vNeedSaxHandler |= !initLinkName(pAtts);
    return vNeedSaxHandler ? new NamedLinkSaxHandler() : null;
  }
  
  /**
   * Checks linkName, then linkNamePattern, then linkTraitFilter, and uses only the first one
   * present. For example, with both linkName and linkTraitFilter present, only the name is set.
   * Returns false when none of the three is present.
   */
  public boolean initLinkName(final Attributes pAtts) throws Exception {
    final String vLinkName = pAtts.getValue("linkName");
    if (vLinkName != null) {
      this.setLinkName(vLinkName);
      return true;
    } else{
      final String vLinkNamePattern = pAtts.getValue("linkNamePattern");
      if (vLinkNamePattern != null) {
        this.setLinkNamePattern(vLinkNamePattern);
        return true;
      } else{
        final String vLinkTraitFilter = pAtts.getValue("linkTraitFilter");
        if (vLinkTraitFilter != null) {
          this.setLinkTraitFilter(vLinkTraitFilter);
          return true;
        }
      }
    }
    return false;
  }

}
