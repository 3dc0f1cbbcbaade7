/*
 * Filters a preceding row iterator against a set of (string, interval) pairs held in three
 * parallel arrays. A row matches when any stored value has the same string as some pair and bounds
 * overlapping that pair's interval, both ends included. The exclude operator inverts the result.
 */
package com.velvevo.s.co.indexeur.mem;

public class XConstraintAlphaBorneIntIn extends XConstraintIndex {

  String[]              fValue = null;
  int[]                 fMin   = null;
  int[]                 fMax   = null;

  @Override
  public boolean hasNext() {
    while (fNext == null && fItPrec.hasNext()) {
      final XRaw vRaw = (XRaw) fItPrec.next();
      final Object vValue = vRaw.fValeurs[fIndex.wGetNumInTable()];
      boolean vMatch = false;
      if (!vValue.getClass().isArray()) {
        final XValeurAlphaBorneInt vValues = (XValeurAlphaBorneInt) vValue;
        for (int i = 0; i < fValue.length; i++) {
          if (fValue[i].equals(vValues.fValeur)) {
            // Example with pairs (A, 1 to 5) and (B, 3 to 4) and stored (B, 4 to 9): i = 0 differs
            // by string; i = 1 matches because 3 <= 9 and 4 >= 4.
            if (fMin[i] <= vValues.fMax && fMax[i] >= vValues.fMin) {
              vMatch = true;
              break;
            }
          }
        }
      } else {
        final Object[] vValues = (Object[]) vValue;
        for (int iVals = 0; iVals < vValues.length; iVals++) {
          final XValeurAlphaBorneInt vValAlphaB = (XValeurAlphaBorneInt) vValues[iVals];
          for (int i = 0; i < fValue.length; i++) {
            if (fValue[i].equals(vValAlphaB.fValeur)) {
              if (fMin[i] <= vValAlphaB.fMax && fMax[i] >= vValAlphaB.fMin) {
                vMatch = true;
                // This break only leaves the loop over pairs; the remaining stored values are
                // still checked, and vMatch cannot become false again.
                break;
              }
            }
          }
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
