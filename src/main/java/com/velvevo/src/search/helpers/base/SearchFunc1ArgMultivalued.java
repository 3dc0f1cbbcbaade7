/*
 * One-argument search function that evaluates its argument and, when the result is an array,
 * applies evaluateEntry to each element and drops those mapped to null. A single value goes
 * through evaluateEntry on its own. When a separator is set and the result is an array, the
 * entries are joined into one string. Subclasses supply the per-entry transformation and a
 * two-argument clone, which compile uses to keep the separator.
 */
package com.velvevo.src.search.helpers.base;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchRequest;
import com.velvevo.src.search.func.DataFunc;
import com.velvevo.src.search.func.TranslateStrFunc;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.xml.sax.Attributes;

public abstract class SearchFunc1ArgMultivalued extends SearchFunc1Arg {

  /**
   * Separator used to join array results; null leaves the result as an array.
   */
  protected String fConcat = null;
  
  protected SearchFunc1ArgMultivalued(){
  }

  protected SearchFunc1ArgMultivalued(final ISearchFunction pArg1, final String pConcat){
    fArg1 = pArg1;
    fConcat = pConcat;
  }

  @Override
  public ISearchFunction getArg1() {
    return fArg1;
  }

  @Override
  public void setArg1(final ISearchFunction pArg1) {
    fArg1 = pArg1;
  }

  public String getConcat() {
    return fConcat;
  }

  public void setConcat(final String pConcat) {
    fConcat = pConcat;
  }

  /**
   * A zero cost from the argument stays zero; any other cost grows by one, so 2 becomes 3.
   */
  @Override
  public int getCostFuncHint() {
    final int vResult = fArg1.getCostFuncHint();
    return (vResult == 0 ? 0 : vResult+1);
  }

  @Override
  public void listDataToProvide(final Collection<String> pListKeyData){
    fArg1.listDataToProvide(pListKeyData);
  }

  /**
   * Returns this when compiling leaves the argument as the same instance; otherwise it builds a
   * subclass copy with the new argument and the same separator.
   */
  @Override
  public ISearchFunction compile(final ISearchRequest pFromRequest, final List<ISearchExecutor> pExecutors) {
    final ISearchFunction vArg1 = fArg1.compile(pFromRequest, pExecutors);
    if (vArg1 != fArg1) {
      return cloneFunc(vArg1, fConcat);
    }
    return this;
  }

  /**
   * The inherited one-argument clone builds a TranslateStrFunc with no separator, not a copy of
   * this subclass.
   */
  @Override
  protected ISearchFunction cloneFunc(final ISearchFunction pArg1) {
    return new TranslateStrFunc(pArg1, null);
  }

  protected abstract ISearchFunction cloneFunc(ISearchFunction pArg1, String pConcat);

  public abstract Object evaluateEntry(Object pEntry, ISearchContext.ISearchContextInternal pContext);
  
  /**
   * Example: the argument yields {"a","b","c"}, evaluateEntry maps "b" to null, and the separator
   * is ","; the result is "a,c". An empty array joins to "". A single non-array value is returned
   * unjoined unless evaluateEntry itself returns an array.
   */
  @Override
  public Object evaluate(final ISearchContext.ISearchContextInternal pContext) {
    Object vVal = fArg1.evaluate(pContext);
    if (vVal == null) {
      return null;
    } else if (vVal instanceof Object[]) {
      final ArrayList<Object> vResult = new ArrayList<Object>();
      for(int i=0;i<((Object[])vVal).length;i++){
        final Object vReplace = evaluateEntry(((Object[])vVal)[i], pContext);
        if(vReplace != null){
          vResult.add(vReplace);
        }
      }
      vVal = vResult.toArray();
    } else{
      vVal = evaluateEntry(vVal, pContext);
    }
    if(fConcat != null && vVal instanceof Object[]){
      // The builder comes from a shared pool and is returned to it by the call that produces the
      // string, so it must not be touched after that call.
      final StringBuilder vSb = PoolBuffers.popStringBuilder();
      boolean vIsFirst = true;
      for (Object vEntry : (Object[]) vVal) {
        if(!vIsFirst){
          vSb.append(fConcat);
        }
        vIsFirst = false;
        vSb.append(vEntry);
      }
      return PoolBuffers.getStringAndFreeStringBuilder(vSb);
    }else{
      return vVal;
    }
  }
  
  /**
   * concat is read in both cases. With a dataKey attribute the argument becomes a direct data
   * lookup and no handler is needed. Otherwise the handler sets the argument from each child
   * element in turn, so with several children the last one wins.
   */
  @Override
  public IFragmentSaxHandler initFromXml(final Attributes pAtts) throws Exception {
    final String vDataKey = pAtts.getValue("dataKey");
    fConcat = pAtts.getValue("concat");
    if(vDataKey != null){
      fArg1 = new DataFunc(vDataKey);
      return null;
    }else{
      return new SaxHandlerExpBase() {
        @Override
        protected boolean xStartElement(final String pUri, final String pLocalName, final String pQName, final Attributes pAttributes) throws Exception {
          fArg1 = newFunc(pAttributes);
          return true;
        }
      };
    }
  }
  
}
