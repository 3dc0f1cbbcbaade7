/*
 * Filters a preceding row iterator, passing rows whose value for fIndex equals one of the strings
 * in fValue, or none of them with the exclude operator. Array slots are multi-valued and match
 * when any element equals any candidate.
 */
package com.velvevo.s.co.indexeur.mem;

import java.util.Iterator;

public class XConstraintAlphaIn extends XConstraintIndex implements Iterator {

  String[]      fValue = null;

  @Override
  public boolean hasNext() {
    while (fNext == null && fItPrec.hasNext()) {
      final XRaw vRaw = (XRaw) fItPrec.next();
      final Object vValue = vRaw.fValeurs[fIndex.wGetNumInTable()];
      boolean vMatch = false;
      // A single value is compared with each candidate until one is equal.
      if (!vValue.getClass().isArray()) {
        for (int i = 0; i < fValue.length; i++) {
          if (fValue[i].equals(vValue)) {
            vMatch = true;
            break;
          }
        }
      } else {
        final Object[] vValues = (Object[]) vValue;
        for (int iVals = 0; iVals < vValues.length; iVals++) {
          for (int i = 0; i < fValue.length; i++) {
            if (fValue[i].equals(vValues[iVals])) {
              vMatch = true;
              // This break only leaves the candidate loop, so the remaining stored values are
              // still scanned and vMatch stays true.
              break;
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
