/*
 * Describes one index of a table: its type string, its code, its minimum and maximum occurrence
 * counts, and its position in the table. Instances are built only from within this package and can
 * be serialized.
 */
package com.velvevo.s.co.indexeur.mem;

import com.velvevo.s.co.indexeur.IWIndex;

import java.io.Serializable;

public final class HIndex implements IWIndex, Serializable {
  protected String fType = null;
  protected String fNom = null;
  protected int fNbOccMin = 0;
  /**
   * Defaults make an index optional and single-valued until the setters change them; the setters
   * store the value as given.
   */
  protected int fNbOccMax = 1;
  protected int fIdx = -1;
  
  /**
   * Must stay fixed for instances serialized earlier to remain readable.
   */
  private static final long serialVersionUID = 2557901495608077417L;
  
  HIndex(String pType, String pNom, int pNumInTable) {
    fType = pType;
    fNom = pNom;
    fIdx = pNumInTable;
  }

  public final String hGetCode() {
    return fNom;
  }
  
  public final int hGetNbOccMax() {
    return fNbOccMax;
  }
  
  public final int hGetNbOccMin() {
    return fNbOccMin;
  }
  
  public final String hGetType() {
   return fType;
  }
  
  public final void hSetNbOccMax(int pMax) throws Exception {
    fNbOccMax = pMax;
  }
  
  public final void hSetNbOccMin(int pMin) throws Exception {
    fNbOccMin = pMin;
  }

  public String toString() {
   // For code mode and type alpha this gives <index code="mode" type="alpha"/>.
   return new StringBuffer("<index code=\"").append(fNom).append("\" type=\"").append(fType).append("\"/>").toString();
  }
  
  public final int wGetNumInTable() {
    return fIdx;
  }
}
