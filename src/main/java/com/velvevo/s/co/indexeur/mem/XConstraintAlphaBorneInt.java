/*
 * Filters a preceding row iterator, passing rows whose value for fIndex is an XValeurAlphaBorneInt
 * with the string fValue and bounds overlapping fMin to fMax. With the exclude operator the test
 * is inverted. Multi-valued slots match when any element matches.
 */
package com.velvevo.s.co.indexeur.mem;

public class XConstraintAlphaBorneInt extends XConstraintIndex {

  String                fValue = null;
  int                   fMin   = 0;
  int                   fMax   = 0;

  @Override
  public boolean hasNext() {
    while (fNext == null && fItPrec.hasNext()) {
      final XRaw vRaw = (XRaw) fItPrec.next();
      final Object vValue = vRaw.fValeurs[fIndex.wGetNumInTable()];
      boolean vMatch = false;
      if (vValue.getClass().isArray()) {
        final Object[] vValues = (Object[]) vValue;
        for (int iVals = 0; iVals < vValues.length; iVals++) {
          final XValeurAlphaBorneInt vValAlphaB = (XValeurAlphaBorneInt) vValues[iVals];
          if (fValue.equals(vValAlphaB.fValeur)) {
            // Inclusive overlap test. Example with query 5 to 10: stored 10 to 20 gives 5 <= 20
            // and 10 >= 10, a match; stored 11 to 20 fails 10 >= 11.
            if (fMin <= vValAlphaB.fMax && fMax >= vValAlphaB.fMin) {
              vMatch = true;
              break;
            }
          }
        }
      } else {
        final XValeurAlphaBorneInt vValues = (XValeurAlphaBorneInt) vValue;
        if (fValue.equals(vValues.fValeur)) {
          if (fMin <= vValues.fMax && fMax >= vValues.fMin) {
            vMatch = true;
          }
        }
      }
      if (fOperator == XConstraint.OPERATOR_EXCLUDE) {
        vMatch = !vMatch;
      }
      // A rejected row leaves fNext null, so the loop moves on to the next source row.
      fNext = vMatch ? vRaw : null;
    }
    return fNext != null;
  }

}
