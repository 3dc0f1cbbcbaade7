/*
 * Filters a preceding row iterator, passing rows whose value for fIndex equals fValue, or, with
 * the exclude operator, rows whose value does not. A slot holding an array is multi-valued and
 * matches when any element equals fValue.
 */
package com.velvevo.s.co.indexeur.mem;

public class XConstraintAlpha extends XConstraintIndex {

  String            fValue = null;

  @Override
  public boolean hasNext() {
    // Pulls rows until one is accepted or the source ends; the accepted row waits in fNext for
    // next().
    while (fNext == null && fItPrec.hasNext()) {
      final XRaw vRaw = (XRaw) fItPrec.next();
      final Object vValue = vRaw.fValeurs[fIndex.wGetNumInTable()];
      boolean vMatch = false;
      if (vValue.getClass().isArray()) {
        final Object[] vValues = (Object[]) vValue;
        for (int iVals = 0; iVals < vValues.length; iVals++) {
          // fValue is on the left of equals, so it must be non-null.
          if (fValue.equals(vValues[iVals])) {
            vMatch = true;
            break;
          }
        }
      } else {
        if (fValue.equals(vValue)) {
          vMatch = true;
        }
      }
      if (fOperator == XConstraint.OPERATOR_EXCLUDE) {
        vMatch = !vMatch;
      }
      fNext = vMatch ? vRaw : null;
    }
    return fNext != null;
  }


}
