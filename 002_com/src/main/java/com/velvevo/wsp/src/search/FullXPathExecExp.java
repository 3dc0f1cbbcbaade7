/*
 * Builds an XPath search predicate over workspace items, parallel to the full-text variant. init
 * takes the search function, an optional preview function, the data keys and the namespace
 * prefixes from a FullXPath expression. match evaluates both functions to strings and compiles
 * them into an XPathPredicate. For each row, the item type supplies an XPath module that runs the
 * search and returns fuzzy results, which can be stored on the row with their score. The preview
 * is only evaluated when results were requested through provideData, so provideData must come
 * before match for previews to be produced.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.module.fullxpath.IModuleFullXPath;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.FullXPath;
import com.velvevo.src.search.exp.FuzzyResults;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;
import com.velvevo.xsldom.xpath.XPath;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.objecttype.IItemType;

import java.util.Map;

public class FullXPathExecExp extends ExecutableExpBase {

  public class XPathPredicate implements ISearchPredicate{
    protected boolean fResultAttempted;
    protected XPath fXPathSearch;
    protected XPath fXPathPreview;
    /**
     * One XPath context is created per predicate and reused for every row it tests.
     */
    protected XPathContext fXPathContext = new XPathContext();
    public XPathPredicate(String pXPathSearch, String pXPathPreview, boolean pResultAttempted) throws Exception{
      fResultAttempted = pResultAttempted;
      // Both expressions are compiled once here, against fNs, rather than once per row; init must
      // already have filled fNs.
      fXPathSearch =new XPath(pXPathSearch, null, fNs, 0);
      // Without a preview string, fXPathPreview stays null and is handed to the module as null.
      if(pXPathPreview != null)
        fXPathPreview =new XPath(pXPathPreview, null, fNs, 0);
    }

    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry){
      try{
        ISrcContent vSrc = pEntry.getSrcContent();
        IItemDef vItemDef = vSrc.getAspect(WspSrcNodeItem.ITEMDEF_ASPECT_TYPE);
        // As in the full-text predicate, module results give fResultAttempted, anything missing
        // gives its opposite, and an exception gives false.
        if(vItemDef != null){
          IItemType vItemType = vItemDef.getWorkspace().hGetItemType(vItemDef.getUriSs());
          if(vItemType != null) {
            IModuleFullXPath vModule = (IModuleFullXPath) vItemType.getModuleByClass(IModuleFullXPath.class);
            if(vModule != null) {
              FuzzyResults vResults = vModule.matchXPath(vItemDef, fXPathSearch, fXPathPreview, fXPathContext);
              if(vResults != null) {
                if(fResultAttempted) {
                  if(fAddResults)  pEntry.setData(fDataKeyResults, vResults);
                  if(fAddScore)    pEntry.setData(fDataKeyScore, vResults.getScore());                 
                }
                return fResultAttempted;
              }
            }
          }
        }
        return !fResultAttempted;
      }catch (Exception e){
        LogMgr.publishException(e);
        return false;
      }
    }

    @Override
    public int getCostHint(){
      return 300; // Indication élevée.
    }
  };

  protected ISearchFunction fXpathSearch = null;
  protected ISearchFunction fXpathPreview = null;
  /**
   * Shared by every predicate this expression creates. Prefixes added by init accumulate here,
   * since nothing clears it.
   */
  protected PrefixResolverStatic fNs = new PrefixResolverStatic();
  protected String fDataKeyResults;
  protected String fDataKeyScore;
  protected boolean fAddResults = false;
  protected boolean fAddScore = false;


  public FullXPathExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public ISearchExecutableExp init(FullXPath pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fXpathSearch = pExp.getXpathSearch();
    fXpathPreview = pExp.getXpathPreview();
    fDataKeyResults = pExp.getDataKeyResults();
    fDataKeyScore = pExp.getDataKeyScore();

    for(Map.Entry<String, String> vNs : pExp.getNs().entrySet()) {
      fNs.addPrefix(vNs.getKey(), vNs.getValue());
    }
    return this;
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception{
    // Both functions must report a zero cost hint; the preview is checked only when present.
    if(fXpathSearch.getCostFuncHint() > 0)
      throw new ScException("Not implemented"); // prendre en compte le cout de cette fonction.
    if(fXpathPreview != null && fXpathPreview.getCostFuncHint() > 0)
      throw new ScException("Not implemented"); // prendre en compte le cout de cette fonction.
    String vSearch = fXpathSearch.evaluate(pContext).toString();
    // If no results key was requested, vPreview stays null even when a preview function exists.
    String vPreview =  fAddResults && fXpathPreview != null ? fXpathPreview.evaluate(pContext).toString() : null;
    return new XPathPredicate(vSearch, vPreview, matchValue());
  }

  @Override
  public boolean provideData(String pKey){
    // Same key handling as the full-text expression; here fAddResults also turns on preview
    // evaluation in match.
    if(pKey == fDataKeyResults) {
      fAddResults = true;
      return true;
    } else if(pKey == fDataKeyScore) {
      fAddScore = true;
      return true;
    } else
      return false;
  }
}
