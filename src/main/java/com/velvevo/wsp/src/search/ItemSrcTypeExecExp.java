/*
 * Filters rows by the kind of source their URI denotes, testing it against a bit mask evaluated
 * once per search context. SrcTypesPredicate classifies each URI by its shape. An empty URI is the
 * workspace, one with no dot is a space, one with a dot and no later slash is an item, and one
 * with a slash after the dot is a resource. Only when the mask selects exactly one of the two item
 * bits, or one of the two resource bits, is the content status read to tell files from folders.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ObjectConverter;
import com.velvevo.wsp.src.search.exp.ItemSrcType;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;

public class ItemSrcTypeExecExp extends ExecutableExpBase {

  public class SrcTypesPredicate implements ISearchPredicate {

    protected boolean fResultAttempted;

    /**
     * Bit mask of accepted source types, built from the ItemSrcType SRCTYPE_ constants.
     */
    protected int fSrcTypesValue;

    public SrcTypesPredicate(int pSrcTypes, boolean pResultAttempted) {
      fResultAttempted = pResultAttempted;
      fSrcTypesValue = pSrcTypes;
    }

    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      try {
        String vUri = pEntry.getRowUri();
        if (vUri.length() == 0) {
          return((fSrcTypesValue & ItemSrcType.SRCTYPE_WSP) != 0) == fResultAttempted;
        }
        // Example: a/b.xml has no slash after its dot and is an item; a/b.xml/c.png has one and is
        // a resource.
        int vOffsetPoint = vUri.indexOf('.');
        if (vOffsetPoint < 0) { return((fSrcTypesValue & ItemSrcType.SRCTYPE_SPACE) != 0) == fResultAttempted; }
        int vOffsetSubRes = vUri.indexOf('/', vOffsetPoint + 1);
        if (vOffsetSubRes < 0) {
          // Types d'item : 4 et 8
          int vItemTypes = 12;
          int vMatchItemTypes = fSrcTypesValue & vItemTypes;
          // With both item bits or neither set, file versus folder cannot change the answer, so
          // the content is not read: a mask containing 12 accepts every item, and a mask with
          // neither 4 nor 8 rejects every item.
          if ((vMatchItemTypes != 0) && (vMatchItemTypes != vItemTypes)) {
            int vSrcStatus = pEntry.getSrcContent().getContentStatus();
            // Content status 1 maps to the item-file constant; every other status maps to the
            // item-folder constant.
            vSrcStatus = vSrcStatus == 1 ? ItemSrcType.SRCTYPE_ITEMFILE : ItemSrcType.SRCTYPE_ITEMFOLDER;
            return((fSrcTypesValue & vSrcStatus) != 0) == fResultAttempted;
          } else {
            return (vMatchItemTypes != 0) == fResultAttempted;
          }
        }
        // Types de ressource : 16 et 32
        int vResTypes = 48;
        // Same shortcut as for items, applied to the two resource bits.
        int vMatchResTypes = fSrcTypesValue & vResTypes;
        if ((vMatchResTypes != 0) && (vMatchResTypes != vResTypes)) {
          int vSrcStatus = pEntry.getSrcContent().getContentStatus();
          vSrcStatus = vSrcStatus == 1 ? ItemSrcType.SRCTYPE_RESFILE : ItemSrcType.SRCTYPE_RESFOLDER;
          return((fSrcTypesValue & vSrcStatus) != 0) == fResultAttempted;
        } else {
          return (vMatchResTypes != 0) == fResultAttempted;
        }
      } catch (Exception e) {
        // Failures, such as reading the content status, are rethrown unchecked through
        // TunneledException.wrap.
        throw TunneledException.wrap(e);
      }
    }

    @Override
    public int getCostHint() {
      return 3;
    }

  }

  protected ISearchFunction fSrcTypes = null;

  public ItemSrcTypeExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public ISearchExecutableExp init(ItemSrcType pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fSrcTypes = pExp.getSrcTypes();
    return this;
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
    if (fSrcTypes.getCostFuncHint() > 0) throw new ScException("Not implemented");
    // A dynamic mask is rejected above; the constant mask is converted to int once and shared by
    // all rows.
    int vSrcTypes = ObjectConverter.getInt(fSrcTypes.evaluate(pContext));
    return new SrcTypesPredicate(vSrcTypes, matchValue());
  }

}
