package com.velvevo.s.fw.utils;

import java.util.Arrays;

/**
 * Liste d'int sans boxing (pile ou tableau extensible).
 */
public class HIntArrayList {

  protected int[] fData;

  protected int fSize = 0;

  public HIntArrayList() {
    this(10);
  }

  public HIntArrayList(int pInitialCapacity) {
    // The capacity is at least 1 so that doubling in addInt always grows; 0 * 2 would stay 0.
    fData = new int[Math.max(pInitialCapacity, 1)];
  }

  public int size() {
    return fSize;
  }

  public void clear() {
    // The array and its capacity are kept. Old values stay in it but are out of reach, since
    // xCheck bounds by fSize.
    fSize = 0;
  }

  public void addInt(int pValue) {
    if (fSize == fData.length) fData = Arrays.copyOf(fData, fData.length * 2);
    fData[fSize++] = pValue;
  }

  public int getInt(int pIndex) {
    xCheck(pIndex);
    return fData[pIndex];
  }

  /** @return la valeur remplacée */
  public int setInt(int pIndex, int pValue) {
    xCheck(pIndex);
    int vOld = fData[pIndex];
    fData[pIndex] = pValue;
    return vOld;
  }

  /** Retire l'élément pIndex (les suivants sont décalés) et retourne sa valeur. */
  public int removeInt(int pIndex) {
    xCheck(pIndex);
    int vOld = fData[pIndex];
    // For example, removing index 1 at size 5 shifts the 3 elements at indices 2..4 one place
    // left.
    int vMoved = fSize - pIndex - 1;
    if (vMoved > 0) System.arraycopy(fData, pIndex + 1, fData, pIndex, vMoved);
    fSize--;
    return vOld;
  }

  /** Retire l'élément pIndex (les suivants sont décalés). */
  public void remove(int pIndex) {
    removeInt(pIndex);
  }

  protected void xCheck(int pIndex) {
    if (pIndex < 0 || pIndex >= fSize) throw new IndexOutOfBoundsException("Index: " + pIndex + ", Size: " + fSize);
  }
}
