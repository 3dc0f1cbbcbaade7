/*
 * Base SAX fragment handler that turns XML elements into search expressions and search functions
 * during parsing. Each element is resolved to a class, created through its no-argument
 * constructor, and asked to initialise itself from the element's attributes. If that returns a
 * handler, the handler is registered on the current XML reader so the element's children feed the
 * new object.
 */
package com.velvevo.src.search.helpers.base;

import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.SearchExpMgr;
import com.velvevo.src.search.SearchFuncMgr;
import com.velvevo.src.search.exp.And;
import com.velvevo.src.search.exp.Not;
import com.velvevo.src.search.exp.Or;
import com.velvevo.src.search.func.DataFunc;

import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

public abstract class SaxHandlerExpBase extends FragmentSaxHandlerBase{

  /**
   * The "exp" element takes its class from the type attribute; and, or and not map straight to
   * their classes; any other tag throws. Names are compared with ==, so the parser must supply
   * interned strings.
   */
  protected ISearchExp newExp(final String pUri, final String pLocalName, final String pQName, final Attributes pAttributes) throws Exception{
    if(pLocalName == "exp"){
      String vType = pAttributes.getValue("type");
      return newExp(vType, pAttributes);
    } else if(pLocalName == "and"){
      return newExp(And.class, pAttributes);
    } else if(pLocalName == "or"){
      return newExp(Or.class, pAttributes);
    } else if(pLocalName == "not"){
      return newExp(Not.class, pAttributes);
    } else
      throw new ScException("Tag unknown : "+pLocalName);
  }
  
  /**
   * A registered short type name is tried first, and the string is loaded as a class name only
   * when the registry has no entry for it.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  protected ISearchExp newExp(final String pType, final Attributes pAttributes) throws Exception{
    Class vClass = SearchExpMgr.getExpByType(pType);
    if(vClass == null){
      vClass = ClassLoading.forName(pType);
    }
    return newExp(vClass,pAttributes);
  }
  
  /**
   * The type check runs before instantiation, so a class that is not an expression fails with
   * ScException instead of a ClassCastException. The class needs an accessible no-argument
   * constructor.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  protected ISearchExp newExp(final Class pExpClass, final Attributes pAttributes) throws Exception{
    if(!ISearchExp.class.isAssignableFrom(pExpClass)){
      throw new ScException("Exp type unknown : "+pExpClass.getName());
    }
    ISearchExp vExp = (ISearchExp) pExpClass.getDeclaredConstructor().newInstance();
    IFragmentSaxHandler vHandler = vExp.initFromXml(pAttributes);
    if(vHandler != null){
      vHandler.initSaxHandlerForChildren(getXMLReader());
    }
    return vExp;
  }
  
  /**
   * Without a func attribute, the element becomes a data lookup keyed by dataKey, passed as read
   * even when absent. Otherwise the registered function type is created and initialised the same
   * way as an expression.
   */
  protected ISearchFunction newFunc(final Attributes pAttributes) throws Exception{
    String vFuncType = pAttributes.getValue("func");
    ISearchFunction vFunc;
    if(vFuncType == null){
      String vDataKey = pAttributes.getValue("dataKey");
      vFunc = new DataFunc(vDataKey);
    } else{
      @SuppressWarnings({ "rawtypes", "unchecked" })
      Class vClass = SearchFuncMgr.getFunctionByType(vFuncType);
      vFunc = (ISearchFunction) vClass.getDeclaredConstructor().newInstance();
      IFragmentSaxHandler vHandler = vFunc.initFromXml(pAttributes);
      if(vHandler != null){
        vHandler.initSaxHandlerForChildren(getXMLReader());
      }
    }
    return vFunc;
  }

}
