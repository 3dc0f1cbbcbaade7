/*
 * Orders XRaw records by fId text, and accepts a bare String id on either side so an id can be
 * compared directly with records.
 */
package com.velvevo.s.co.indexeur.mem;

import java.util.Comparator;

public class XRawComparator implements Comparator {

    public XRawComparator() {
    }

    public int compare(Object pObj1, Object pObj2) {
      String vId1 = pObj1 instanceof String ? (String)pObj1 : ((XRaw)pObj1).fId;
      String vId2 = pObj2 instanceof String ? (String)pObj2 : ((XRaw)pObj2).fId;
      return vId1.compareTo(vId2);
    }

}
