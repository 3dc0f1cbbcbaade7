/*
 * Holds an int in a public field that can be changed in place, so every holder of the same
 * instance sees each update; it also serves as a Number and compares, hashes and prints by that
 * value.
 */
package eu.velvevo.commons.util.lang;

/**
 * Entier modifiable (compteur partagé, position de lecture passée en paramètre...).
 */
public class MutableInt extends Number implements Comparable<MutableInt> {

  public int fValue;

  public MutableInt() {
  }

  public MutableInt(int pValue) {
    fValue = pValue;
  }

  public int getValue() {
    return fValue;
  }

  public void setValue(int pValue) {
    fValue = pValue;
  }

  /** @return la nouvelle valeur. */
  public int increment() {
    // Pre-increment: a value of 4 becomes 5 and 5 is returned.
    return ++fValue;
  }

  @Override
  public int intValue() {
    return fValue;
  }

  @Override
  public long longValue() {
    return fValue;
  }

  @Override
  public float floatValue() {
    return fValue;
  }

  @Override
  public double doubleValue() {
    return fValue;
  }

  @Override
  public int compareTo(MutableInt pOther) {
    return Integer.compare(fValue, pOther.fValue);
  }

  @Override
  public boolean equals(Object pObj) {
    return pObj instanceof MutableInt && ((MutableInt) pObj).fValue == fValue;
  }

  /**
   * Hash and equality follow the mutable value, so changing an instance used as a hash key leaves
   * it unfindable.
   */
  @Override
  public int hashCode() {
    return fValue;
  }

  @Override
  public String toString() {
    return Integer.toString(fValue);
  }
}
