/*
 * Holds the indexed values of one row of a table in a slot array addressed by each index's
 * position in that table. An index whose maximum occurrence count is 1 keeps its value directly in
 * its slot. An index allowing more than one occurrence keeps an ArrayList of values there. Values
 * are either plain strings or XValeurAlphaBorneInt objects pairing a string with int bounds. Every
 * value-accessing method first calls wGetIdxIndex, which allocates the slot array on first use and
 * grows it to the table's current index count.
 */
package com.velvevo.s.co.indexeur.mem;

import com.velvevo.s.co.indexeur.IWIndex;
import com.velvevo.s.co.indexeur.IWRawDef;
import com.velvevo.s.co.indexeur.IWTable;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.ArrayList;
import java.util.List;

public final class WRawDef implements IWRawDef {

  HTable            fTable   = null;
  String            fId      = null;
  /**
   * Null until the first value access; afterwards one slot per index of fTable, each holding null,
   * a single value or a list of values.
   */
  Object[]          fValeurs = null;

  public WRawDef(final HTable pTable) {
    fTable = pTable;
  }

  @Override
  public void hAddValeurAlpha(final IWIndex pIndex, final String pValeur) throws Exception {
    final int vIdx = wGetIdxIndex((HIndex) pIndex);
    // Multi-valued index: values are appended to a list created on first use, so the call order
    // becomes the occurrence order.
    if (pIndex.hGetNbOccMax() > 1) {
      if (fValeurs[vIdx] == null) {
        fValeurs[vIdx] = new ArrayList();
      }
      ((ArrayList) fValeurs[vIdx]).add(pValeur);
    } else {
      // Mono-valued index: any earlier value is overwritten.
      fValeurs[vIdx] = pValeur;
    }
  }

  @Override
  public void hAddValeurAlphaBorneInt(final IWIndex pIndex, final String pValeur, final int pMin, final int pMax) throws Exception {
    final int vIdx = wGetIdxIndex((HIndex) pIndex);
    final XValeurAlphaBorneInt vVal = new XValeurAlphaBorneInt(pValeur, pMin, pMax);
    if (pIndex.hGetNbOccMax() > 1) {
      if (fValeurs[vIdx] == null) {
        fValeurs[vIdx] = new ArrayList();
      }
      ((ArrayList) fValeurs[vIdx]).add(vVal);
    } else {
      fValeurs[vIdx] = vVal;
    }
  }

  @Override
  public String hGetId() {
    return fId;
  }

  @Override
  public IWTable hGetTable() {
    return fTable;
  }

  @Override
  public boolean hRemoveValeur(final IWIndex pIndex, final int pPosition) throws Exception {
    boolean vResult = false;
    final int vIdx = wGetIdxIndex((HIndex) pIndex);
    if (pIndex.hGetNbOccMax() > 1) {
      final List vList = (List) fValeurs[vIdx];
      // List.remove(int) shifts later occurrences down by one, so positions after pPosition
      // change; a position outside the list throws IndexOutOfBoundsException.
      vResult = vList.remove(pPosition) != null;
    } else if (pPosition == 0) {
      vResult = fValeurs[vIdx] != null;
      fValeurs[vIdx] = null;
    }
    return vResult;
  }

  @Override
  public void hResetValeur(final IWIndex pIndex) throws Exception {
    final int vIdx = wGetIdxIndex((HIndex) pIndex);
    fValeurs[vIdx] = null;
  }

  @Override
  public void hSetId(final String pId) {
    fId = pId;
  }

  @Override
  public void hSetValeurAlpha(final IWIndex pIndex, final int pPosition, final String pValeur) throws Exception {
    final int vIdx = wGetIdxIndex((HIndex) pIndex);
    if (pIndex.hGetNbOccMax() > 1) {
      if (fValeurs[vIdx] == null) {
        fValeurs[vIdx] = new ArrayList();
      }
      // A position equal to the list size appends, so occurrences can be filled in order; a
      // smaller one replaces. Example with 2 stored values: position 2 appends, position 1
      // replaces, position 3 makes ArrayList.set throw.
      if (pPosition == ((ArrayList) fValeurs[vIdx]).size()) {
        ((ArrayList) fValeurs[vIdx]).add(pValeur);
      } else {
        ((ArrayList) fValeurs[vIdx]).set(pPosition, pValeur);
      }
    } else if (pPosition == 0) {
      fValeurs[vIdx] = pValeur;
    } else {
      // The value is not stored; the error is handed to HLogMgr.
      HLogMgr.hPublishException("Impossible d'affecter l'index '" + pIndex.hGetCode() + "' qui est mono-valué à une position autre que la position 0.");
    }
  }

  @Override
  public void hSetValeurAlphaBorneInt(final IWIndex pIndex, final int pPosition, final String pValeur, final int pMin, final int pMax) throws Exception {
    final int vIdx = wGetIdxIndex((HIndex) pIndex);
    final XValeurAlphaBorneInt vVal = new XValeurAlphaBorneInt(pValeur, pMin, pMax);
    if (pIndex.hGetNbOccMax() > 1) {
      if (fValeurs[vIdx] == null) {
        fValeurs[vIdx] = new ArrayList();
      }
      if (pPosition == ((ArrayList) fValeurs[vIdx]).size()) {
        ((ArrayList) fValeurs[vIdx]).add(vVal);
      } else {
        ((ArrayList) fValeurs[vIdx]).set(pPosition, vVal);
      }
    } else if (pPosition == 0) {
      fValeurs[vIdx] = vVal;
    } else {
      HLogMgr.hPublishException("Impossible d'affecter l'index '" + pIndex.hGetCode() + "' qui est mono-valué à une position autre que la position 0.");
    }
  }

  /**
   * Returns the index's slot number and makes sure fValeurs can hold it. When the slot lies beyond
   * the array, a new array sized to the table's current index count is made and the old slots are
   * copied, so values set before indexes were added are kept. Example: array of length 3, index
   * number 4, table now with 5 indexes gives a new array of 5 with slots 0 to 2 copied.
   */
  final int wGetIdxIndex(final HIndex pIndex) throws Exception {
    final int vIdxIndex = pIndex.wGetNumInTable();
    if (fValeurs == null) {
      fValeurs = new Object[fTable.hGetLengthIndex()];
    } else if (fValeurs.length <= vIdxIndex) {
      final Object[] vNew = new Object[fTable.hGetLengthIndex()];
      System.arraycopy(fValeurs, 0, vNew, 0, fValeurs.length);
      fValeurs = vNew;
    }
    return vIdxIndex;
  }

}
