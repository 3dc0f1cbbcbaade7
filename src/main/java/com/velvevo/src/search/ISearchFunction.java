/*
 * A column value function. It is initialized from XML and compiled against a request and its
 * executors. It reports the data keys it needs and a cost hint, then is evaluated against a
 * context.
 */
package com.velvevo.src.search;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.Collection;
import java.util.List;

import org.xml.sax.Attributes;

public interface ISearchFunction{
  Object evaluate(ISearchContext.ISearchContextInternal pContext);
  int getCostFuncHint();
  void listDataToProvide(Collection<String> pDataKeys);
  IFragmentSaxHandler initFromXml(Attributes pAttributes) throws Exception;
  ISearchFunction compile(ISearchRequest pRequest, List<ISearchExecutor> pExecutors);
}
