/*
 * Runs an XPath search over item content. init copies the search and preview functions, the data
 * keys and the namespace prefixes. match() evaluates both functions to strings and compiles them
 * with those prefixes into a predicate. For each row the predicate hands the compiled XPaths to
 * the item type's full-XPath module. Results and score are written into the row when provideData
 * has asked for them.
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
  protected ISearchFunction fXpathSearch = null;
  protected ISearchFunction fXpathPreview = null;
  /**
   * Prefix resolver shared by every XPath compiled by this instance; init fills it from the
   * expression's namespace map.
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
    for (Map.Entry<String, String> vNs : pExp.getNs().entrySet()) {
      fNs.addPrefix(vNs.getKey(), vNs.getValue());
    }
    return this;
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
    // Création des patterns depuis les expressions de l'exp FullXPath
    if (fXpathSearch.getCostFuncHint() > 0) throw new ScException("Not implemented");
    // The search function is checked for cost first, then the optional preview function. Both must
    // have a cost hint of zero to be evaluated here.
    if (fXpathPreview != null && fXpathPreview.getCostFuncHint() > 0) throw new ScException("Not implemented");
    else {
      String vSearch = fXpathSearch.evaluate(pContext).toString();
      // The preview is evaluated only if results were requested before match() ran, so a later
      // provideData call gets no preview.
      String vPreview = fAddResults && fXpathPreview != null ? fXpathPreview.evaluate(pContext).toString() : null;
      return new XPathPredicate(vSearch, vPreview, matchValue());
    }
  }

  @Override
  public boolean provideData(String pKey) {
    if (pKey == fDataKeyResults) {
      fAddResults = true;
      return true;
    } else if (pKey == fDataKeyScore) {
      fAddScore = true;
      return true;
    } else return false;
  }

  public class XPathPredicate implements ISearchPredicate {
    protected boolean fResultAttempted; // Le résultat attendu en cas de correspondance
    protected XPath fXPathSearch;
    protected XPath fXPathPreview;
    /**
     * One XPath context per predicate, reused for every row this predicate checks.
     */
    protected XPathContext fXPathContext = new XPathContext();

    public XPathPredicate(String pXPathSearch, String pXPathPreview, boolean pResultAttempted) throws Exception {
      fResultAttempted = pResultAttempted;
      // Compilation happens in the constructor, so an invalid expression makes match() throw
      // instead of failing row by row.
      fXPathSearch = new XPath(pXPathSearch, null, fNs, 0);
      if (pXPathPreview != null) fXPathPreview = new XPath(pXPathPreview, null, fNs, 0);
    }

    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      try {
        // On récupère l'item associé
        ISrcContent vSrc = pEntry.getSrcContent();
        IItemDef vItemDef = vSrc.getAspect(WspSrcNodeItem.ITEMDEF_ASPECT_TYPE);
        if (vItemDef != null) {
          // On récupère le module fullxpath disponible pour cet item
          IItemType vItemType = vItemDef.getItemType();
          if (vItemType != null) {
            IModuleFullXPath vFullXPathModule = (IModuleFullXPath) vItemType.getModuleByClass(IModuleFullXPath.class);
            if (vFullXPathModule != null) {
              // On demande au module de parcourir les données.
              FuzzyResults vResults = vFullXPathModule.matchXPath(vItemDef, fXPathSearch, fXPathPreview, fXPathContext);
              if (vResults != null) {
                // As in the full-text predicate, data is stored only for an expected match, and a
                // hit returns the expected result.
                if (fResultAttempted) { // On ajout les résultats trouvés dans le row
                  if (fAddResults) pEntry.setData(fDataKeyResults, vResults);
                  if (fAddScore) pEntry.setData(fDataKeyScore, vResults.getScore());
                }
                return fResultAttempted;
              }
            }
          }
        }
        // Any missing link or a null module result counts as no match, which passes the row only
        // under negation.
        return !fResultAttempted;
      } catch (Exception e) {
        LogMgr.publishException(e);
        return false;
      }
    }

    @Override
    public int getCostHint() {
      return 300;
    }
  }
}
