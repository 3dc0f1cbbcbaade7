/*
 * Builds its rows from an id, from role links or from another request, and then combines them with
 * the preceding iterator. First, according to fType, it computes vResult: a single row looked up
 * by binary search, the rows of a sub-request, or rows reached through a row's fFromLies or
 * fToLies lists for a role. Then fOperator decides how vResult meets pItPrec, through
 * HCollections' sorted intersect, exclude and union iterators. vResult is null when no link
 * exists, and each operator handles that case separately.
 */
package com.velvevo.s.co.indexeur.mem;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HCollections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class XConstraintLiens extends XConstraint {

  HRole        fRole          = null;
  String       fId            = null;
  WRequestFs   fRequest       = null;

  @SuppressWarnings({
      "rawtypes",
      "unchecked"
  })
  @Override
  protected Iterator xGetConstraintRawIterator(final HIndexeur pIndexeur, final Iterator pItPrec, final int pTableIdx) throws Exception {
    Iterator vResult = null;
    if (fType == XConstraint.TYPE_TABLE) {
      if (fId != null) {
        // A missing id gives a negative binarySearch result and no rows; fRawsById must be
        // sorted with fRawComparator.
        final int vPos = Collections.binarySearch(pIndexeur.fRawsById[pTableIdx], fId, pIndexeur.fRawComparator);
        if (vPos >= 0) {
          final Object vRaw = pIndexeur.fRawsById[pTableIdx].get(vPos);
          vResult = HCollections.hSingletonIterator(vRaw);
        } else {
          vResult = HCollections.hEmptyIterator();
        }
      } else if (fRequest != null) {
        vResult = pIndexeur.xGetRequestRawIterator(fRequest);
      }
    } else if (fType == XConstraint.TYPE_FROM) {
      if (fId != null) {
        // The id names a row of the role's target table; its fFromLies entry at the role's slot
        // lists the linked rows.
        final List vList = pIndexeur.fRawsById[fRole.fTableTo.fIdx];
        final int vPos = Collections.binarySearch(vList, fId, pIndexeur.fRawComparator);
        final XRaw vRaw = vPos >= 0 ? (XRaw) vList.get(vPos) : null;
        final int vIdx = pIndexeur.xGetRoleToIdx(fRole);
        // A row whose link array is shorter than the role's slot, or whose entry is null, has no
        // link for this role, and vResult stays null.
        if (vRaw != null && vRaw.fFromLies.length > vIdx && vRaw.fFromLies[vIdx] != null) {
          vResult = vRaw.fFromLies[vIdx].iterator();
        }
      } else if (fRequest != null) {
        final Iterator vRaws = pIndexeur.xGetRequestRawIterator(fRequest);
        XRaw vRaw = null;
        final List vListTemp = new ArrayList();
        final int vIdx = pIndexeur.xGetRoleToIdx(fRole);
        // One iterator is collected per source row that has links for this role; the iterators are
        // merged into one, and with no links at all vResult stays null.
        while (vRaws.hasNext()) {
          vRaw = (XRaw) vRaws.next();
          if (vRaw.fFromLies.length > vIdx && vRaw.fFromLies[vIdx] != null) {
            vListTemp.add(vRaw.fFromLies[vIdx].iterator());
          }
        }
        if (vListTemp.size() > 0) {
          vResult = HCollections.hUnionSortedIterator(vListTemp);
        }
      } else {
        // Without an id or a sub-request this type throws.
        throw HLogMgr.hNewException("cas non codé : recherche de tous les raw qui sont au moins une fois To du role fRole.");
      }
    } else if (fType == XConstraint.TYPE_TO) {
      if (fId != null) {
        // Mirror of the from case: the id is looked up in the role's source table and its fToLies
        // entry is read at the role's from-side slot.
        final List vList = pIndexeur.fRawsById[fRole.fTableFrom.fIdx];
        final int vPos = Collections.binarySearch(vList, fId, pIndexeur.fRawComparator);
        final XRaw vRaw = vPos >= 0 ? (XRaw) vList.get(vPos) : null;
        final int vIdx = pIndexeur.xGetRoleFromIdx(fRole);
        if (vRaw != null && vRaw.fToLies.length > vIdx && vRaw.fToLies[vIdx] != null) {
          vResult = vRaw.fToLies[vIdx].iterator();
        }
      } else if (fRequest != null) {
        final Iterator vRaws = pIndexeur.xGetRequestRawIterator(fRequest);
        XRaw vRaw = null;
        final List vListTemp = new ArrayList();
        final int vIdx = pIndexeur.xGetRoleFromIdx(fRole);
        while (vRaws.hasNext()) {
          vRaw = (XRaw) vRaws.next();
          if (vRaw.fToLies.length > vIdx && vRaw.fToLies[vIdx] != null) {
            vListTemp.add(vRaw.fToLies[vIdx].iterator());
          }
        }
        if (vListTemp.size() > 0) {
          vResult = HCollections.hUnionSortedIterator(vListTemp);
        }
      } else {
        throw HLogMgr.hNewException("cas non codé : recherche de tous les raw qui sont au moins une fois From du role fRole.");
      }
    }

    // For intersect, no linked rows gives an empty result; with no previous iterator, vResult is
    // used as is.
    if (fOperator == XConstraint.OPERATOR_INTERSECT) {
      if (pItPrec != null && vResult != null) {
        vResult = HCollections.hIntersectSortedIterator(pItPrec, vResult);
      } else if (vResult == null) {
        vResult = HCollections.hEmptyIterator();
      }
    } else if (fOperator == XConstraint.OPERATOR_EXCLUDE) {
      // For exclude, when there is nothing to remove, the previous rows pass through unchanged.
      if (vResult != null) {
        vResult = HCollections.hExcludeSortedIterator(pItPrec, vResult);
      } else {
        vResult = pItPrec;
      }
    } else if (fOperator == XConstraint.OPERATOR_UNION) {
      // For union, a null vResult adds nothing, so pItPrec is returned.
      if (vResult != null) {
        vResult = HCollections.hUnionSortedIterator(pItPrec, vResult);
      } else {
        vResult = pItPrec;
      }
    }
    // For an operator outside the three handled ones, vResult is returned uncombined.
    return vResult;
  }
}
