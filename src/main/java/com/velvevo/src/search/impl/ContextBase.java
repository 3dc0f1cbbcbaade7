/*
 * Stores the search settings: alias resolver, result limit, start offset, source server and a
 * lazily created variable map. Each setter returns this for chaining, and copyTo hands all these
 * settings to another context through its setters.
 */
package com.velvevo.src.search.impl;

import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.src.search.ISearchContext;

import java.util.HashMap;
import java.util.Map;

public class ContextBase implements ISearchContext{
  protected ISrcAliasResolver fAliasResolver;
  protected int fMaxResults;
  protected  int fStartOffset;
  protected  ISrcServer fSrcFrom;
  /**
   * Stays null until the first setVariableValue, and getVariableValue reads a null map as having
   * no variables.
   */
  protected Map<String, Object> fVars;
  
  @Override
  public ISrcAliasResolver getAliasResolver() {
    return fAliasResolver;
  }

  @Override
  public int getMaxResults() {
    return fMaxResults;
  }

  @Override
  public ISrcServer getSrcFrom() {
    return fSrcFrom;
  }

  @Override
  public int getStartOffset() {
    return fStartOffset;
  }

  @Override
  public Object getVariableValue(String pKey) {
    if (fVars == null) return null;
    // Null means either the key is absent or it was stored with a null value, since HashMap
    // accepts null values.
    return fVars.get(pKey);
  }

  @Override
  public ISearchContext setSrcFrom(ISrcServer pSrcFrom) {
    fSrcFrom = pSrcFrom;
    return this;
  }

  @Override
  public ISearchContext setAliasResolver(ISrcAliasResolver pResolver) {
    fAliasResolver = pResolver;
    return this;
  }

  @Override
  public ISearchContext setMaxResults(int pMaxResults) {
    fMaxResults = pMaxResults;
    return this;
  }

  @Override
  public ISearchContext setStartOffset(int pStartOffset) {
    fStartOffset = pStartOffset;
    return this;
  }

  @Override
  public ISearchContext setVariableValue(String pKey, Object pValue) {
    // Creates the map only on the first write, so contexts without variables never allocate one.
    if (fVars == null)fVars = new HashMap<String, Object>();
    fVars.put(pKey, pValue);
    return this; 
  }
  
  @Override
  public void copyTo(ISearchContext pOtherContext) {
    pOtherContext.setSrcFrom(fSrcFrom);
    pOtherContext.setAliasResolver(fAliasResolver);
    pOtherContext.setMaxResults(fMaxResults);
    pOtherContext.setStartOffset(fStartOffset);
    // When this context has no variables the target's variables are left untouched; otherwise each
    // entry is set one by one, so keys already in the target remain and matching keys are
    // overwritten with the same value objects.
    if (fVars != null){
      for (Map.Entry<String, Object> vEntry : fVars.entrySet()){
        pOtherContext.setVariableValue(vEntry.getKey(), vEntry.getValue());
      }
    }
  }


}
