/*
 * Base for index-value filters that are their own iterators. A subclass's hasNext pulls rows from
 * fItPrec and leaves the accepted one in fNext. next hands it out and clears it.
 * xGetConstraintRawIterator picks the source rows and resets this state, so one instance serves
 * one evaluation at a time.
 */
package com.velvevo.s.co.indexeur.mem;

import com.velvevo.s.fw.utils.HCollections;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class XConstraintIndex extends XConstraint implements Iterator {

  HIndex        fIndex = null;
  Iterator      fItPrec = null;
  /**
   * Holds the row already accepted by hasNext but not yet returned; null means a search is needed.
   */
  Object        fNext = null;

  @Override
  public Object next() {
    // Calling next without hasNext first still runs the search.
    if (fNext == null && !hasNext()) {
      throw new NoSuchElementException();
    }
    final Object vResult = fNext;
    fNext = null;
    return vResult;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException("Remove operation not supported in Intersect Sorted Iterators");
  }

  /**
   * With no previous iterator, or with the union operator, the filter scans every row of table
   * pTableIdx from fRawsById. For union, that filtered scan is merged with pItPrec through
   * hUnionSortedIterator. Otherwise the filter reads pItPrec directly and this object is returned.
   */
  protected Iterator xGetConstraintRawIterator(final HIndexeur pIndexeur, final Iterator pItPrec, final int pTableIdx) throws Exception {
    if (pItPrec == null || fOperator == XConstraint.OPERATOR_UNION) {
      fItPrec = pIndexeur.fRawsById[pTableIdx].iterator();
    } else {
      fItPrec = pItPrec;
    }
    fNext = null;
    if (fOperator == XConstraint.OPERATOR_UNION) {
      fItPrec = pIndexeur.fRawsById[pTableIdx].iterator();
      fNext = null;
      return HCollections.hUnionSortedIterator(pItPrec, this);
    }
    if (pItPrec == null) {
      fItPrec = pIndexeur.fRawsById[pTableIdx].iterator();
    } else {
      fItPrec = pItPrec;
    }
    fNext = null;
    return this;
  }
}
