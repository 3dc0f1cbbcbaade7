/*
 * Runs a full-text search expression against items. It reads the search-text function, the case
 * and whole-word options and two data keys from the expression. match() evaluates the text and
 * returns a predicate that asks each item type's full-text module to scan the item. When asked
 * through provideData, the predicate also writes the module's results and score into the row.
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

public class FullTextExecExp extends ExecutableExpBase {
  /**
   * Used when the expression gives no options: case is ignored and partial words are allowed.
   */
  protected static final FullTextOptions OPTION_DEFAULT = new FullTextOptions(true, false);

  protected ISearchFunction fRawTextSearch; // L'expression literal

  protected FullTextOptions fOptions; // Les options de recherche

  protected String fDataKeyResults;
  protected String fDataKeyScore;
  protected boolean fAddResults = false;
  protected boolean fAddScore = false;

  public FullTextExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
    fRawTextSearch = null;
    fOptions = null;
  }

  public ISearchExecutableExp init(FullText pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fRawTextSearch = pExp.getRawTextSearch();
    String vOptions = pExp.getOptions();
    // A null or empty option string selects the shared default instance; otherwise a new options
    // object is built from the markers found.
    if (vOptions == null || vOptions.length() == 0) fOptions = OPTION_DEFAULT;
    else {
      // Insensible à la casse sauf si le marqueur ;c; est présent
      // Mots entiers uniquement si le marqueur ;w; est présent
      boolean vIgnoreCase = !vOptions.contains(FullText.OPTION_CASESENSITIVE);
      boolean vWholeWord = vOptions.contains(FullText.OPTION_WHOLEWORD);
      fOptions = new FullTextOptions(vIgnoreCase, vWholeWord);
    }
    // Data keys declared by the expression, matched later by provideData.
    fDataKeyResults = pExp.getDataKeyResults();
    fDataKeyScore = pExp.getDataKeyScore();
    return this;
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
    // Création des patterns depuis les expressions de l'exp FullText
    if (fRawTextSearch.getCostFuncHint() > 0) throw new ScException("Not implemented");
    else {
      String vText = fRawTextSearch.evaluate(pContext).toString();
      return new FullTextPredicate(vText, matchValue());
    }
  }

  @Override
  public boolean provideData(String pKey) {
    // Keys are compared with ==, not equals, so only the same String instance as the one read in
    // init sets a flag. The flags are read live by predicates through the enclosing instance.
    if (pKey == fDataKeyResults) {
      fAddResults = true;
      return true;
    } else if (pKey == fDataKeyScore) {
      fAddScore = true;
      return true;
    } else return false;
  }

  public class FullTextPredicate implements ISearchPredicate {
    protected boolean fResultAttempted; // Le résultat attendu en cas de correspondance
    protected String[] fTextSearch = null;

    public FullTextPredicate(String pRawTextSearch, boolean pResultAttempted) {
      fResultAttempted = pResultAttempted;
      // The module takes an array of search texts; here it always holds the single evaluated
      // string.
      fTextSearch = new String[] { pRawTextSearch };
    }

    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      try {
        // On récupère l'item associé
        ISrcContent vSrc = pEntry.getSrcContent();
        IItemDef vItemDef = vSrc.getAspect(WspSrcNodeItem.ITEMDEF_ASPECT_TYPE);
        if (vItemDef != null) {
          // On récupère le module fulltext disponible pour cet item
          IItemType vItemType = vItemDef.getItemType();
          if (vItemType != null) {
            IModuleFullText vFullTextModule = (IModuleFullText) vItemType.getModuleByClass(IModuleFullText.class);
            if (vFullTextModule != null) {
              // On demande au module de parcourir les données.
              FuzzyResults vResults = vFullTextModule.match(vItemDef, fTextSearch, fOptions, fAddResults);
              if (vResults != null) {
                // Row data is written only when a match is expected, so a negated search never
                // stores results or a score.
                if (fResultAttempted) { // On ajout les résultats trouvés dans le row
                  if (fAddResults) pEntry.setData(fDataKeyResults, vResults);
                  if (fAddScore) pEntry.setData(fDataKeyScore, vResults.getScore());
                }
                // A non-null result means the text was found. The row passes only when that is the
                // expected outcome, so a hit under a negated search returns false.
                return fResultAttempted;
              }
            }
          }
        }
        // Reached when the item definition, item type or module is missing, or when the module
        // returns null. The text counts as not found.
        return !fResultAttempted;
      } catch (Exception e) {
        LogMgr.publishException(e);
        // On error the row is rejected even for a negated search.
        return false;
      }
    }

    @Override
    public int getCostHint() {
      return 300;
    }
  }
}
