/*
 * Builds a full-text search predicate over workspace items. init reads the search function, the
 * case and whole-word options and the two data keys from a FullText expression. provideData
 * records which of those keys the caller wants filled. match evaluates the search text in the
 * current context and wraps it in a FullTextPredicate. The predicate resolves each row's item
 * type, asks that type's full-text module to match, and can store the fuzzy results and score on
 * the row. As an inner class it reads the outer options and flags when it runs, so provideData
 * calls made before a row is tested still take effect.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.module.fulltext.FullTextOptions;
import com.velvevo.m.bdp.module.fulltext.IModuleFullText;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.FullText;
import com.velvevo.src.search.exp.FuzzyResults;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.objecttype.IItemType;

/**
 * Prédicat de recherche plein texte sur les items.
 */
public class FullTextExecExp extends ExecutableExpBase {

  public class FullTextPredicate implements ISearchPredicate{
    protected boolean fResultAttempted;
    protected String[] fTextSearch = null;
    public FullTextPredicate(String pRawTextSearch, boolean pResultAttempted){
      fResultAttempted = pResultAttempted;
      // The module's match takes an array of search strings; this one holds exactly one, the
      // evaluated text unchanged.
      fTextSearch = new String[] {pRawTextSearch};
    }

    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry){
      try{
        ISrcContent vSrc = pEntry.getSrcContent();
        IItemDef vItemDef = vSrc.getAspect(WspSrcNodeItem.ITEMDEF_ASPECT_TYPE);
        // When the module returns results, the row gets fResultAttempted. A missing item
        // definition, item type, module or result gives the opposite, so with false the predicate
        // selects items the text does not match.
        if(vItemDef != null){
          IItemType vItemType = vItemDef.getWorkspace().hGetItemType(vItemDef.getUriSs());
          if(vItemType != null) {
            IModuleFullText vModule = (IModuleFullText) vItemType.getModuleByClass(IModuleFullText.class);
            if(vModule != null) {
              FuzzyResults vResults = vModule.match(vItemDef, fTextSearch, fOptions, fAddResults);
              if(vResults != null) {
                // Results and score are only attached on a positive match, never when the
                // predicate is negated.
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
        // Any failure is logged and the row is rejected, whatever fResultAttempted is.
        LogMgr.publishException(e);
        return false;
      }
    }

    @Override
    public int getCostHint(){
      // Kept high next to URI-only checks such as the hint of 1, since each row goes through the
      // item's full-text module.
      return 300; // Indication élevée.
    }
  };

  protected static final FullTextOptions OPTION_DEFAULT = new FullTextOptions(true, false);

  protected ISearchFunction fRawTextSearch = null;
  protected FullTextOptions fOptions = null;
  protected String fDataKeyResults;
  protected String fDataKeyScore;
  protected boolean fAddResults = false;
  protected boolean fAddScore = false;


  public FullTextExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public ISearchExecutableExp init(FullText pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fRawTextSearch = pExp.getRawTextSearch();
    String vOptions = pExp.getOptions();
    // An absent or empty options string falls back to ignore case on and whole word off.
    if(vOptions == null || vOptions.length() == 0)
        fOptions = OPTION_DEFAULT;
    else {
      // Flags must be wrapped in semicolons. For example, ";c;w;" gives ignore case false and
      // whole word true, while a bare "c" matches neither and keeps the defaults.
      boolean vIgnoreCase = !vOptions.contains(";c;");  // Par défaut true, donc désactivé que si contient flag "c"
      boolean vWholeWord = vOptions.contains(";w;");   // Par défaut false
      fOptions = new FullTextOptions(vIgnoreCase, vWholeWord) ;
    }
    fDataKeyResults = pExp.getDataKeyResults();
    fDataKeyScore = pExp.getDataKeyScore();
        
    return this;
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception{
    // Only search functions with a zero cost hint are handled; a positive hint aborts before
    // anything is evaluated.
    if(fRawTextSearch.getCostFuncHint() > 0)
      throw new ScException("Not implemented"); // prendre en compte le cout de cette fonction.
    String vText = fRawTextSearch.evaluate(pContext).toString();
    // matchValue() becomes fResultAttempted, deciding whether rows must match or must not match.
    return new FullTextPredicate(vText, matchValue());
  }
  
  
  @Override
  public boolean provideData(String pKey){
    // Sets the flag the predicate reads to attach results or score; any other key returns false
    // and changes nothing.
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
