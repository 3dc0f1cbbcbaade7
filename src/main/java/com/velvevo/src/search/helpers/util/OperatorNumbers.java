package com.velvevo.src.search.helpers.util;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;

/**
 * Opérateurs de comparaison numérique des expressions de recherche.
 * <p>
 * Les opérateurs sont normalisés en chaînes internées, comparables par identité : "=", "!=", "lt", "lt=", "gt",
 * "gt=". Les formes "==", "eq", "ne", "&lt;&gt;", "&lt;", "le", "&lt;=", "&gt;", "ge", "&gt;=" sont acceptées. Les
 * opérateurs de période ("lt=.lt=", "lt=.lt", "lt.lt", "lt.lt=") sont aussi reconnus.
 * </p>
 */
public class OperatorNumbers {

  /**
   * Callers compare these by identity (==), so an operator must come from getOperator or from
   * these constants. A string built at runtime with the same characters does not match.
   */
  public static final String OP_EQ = "=";
  public static final String OP_NE = "!=";
  public static final String OP_LT = "lt";
  public static final String OP_LE = "lt=";
  public static final String OP_GT = "gt";
  public static final String OP_GE = "gt=";

  /** Retourne la forme normalisée (internée) de l'opérateur, ou null s'il est inconnu. */
  public static String getOperator(String pOperator) {
    if (pOperator == null) return null;
    // Trimmed, so " <= " is accepted. Matching is case-sensitive, so "LT" gives null.
    String vOp = pOperator.trim();
    switch (vOp) {
    case "=":
    case "==":
    case "eq":
      return OP_EQ;
    case "!=":
    case "<>":
    case "ne":
      return OP_NE;
    case "lt":
    case "<":
      return OP_LT;
    case "lt=":
    case "le":
    case "<=":
      return OP_LE;
    case "gt":
    case ">":
      return OP_GT;
    case "gt=":
    case "ge":
    case ">=":
      return OP_GE;
    // In period operators the part before the dot tests the lower bound and the part after it the
    // upper bound. "lt=" is inclusive and "lt" exclusive.
    case "lt=.lt=":
      return "lt=.lt=";
    case "lt=.lt":
      return "lt=.lt";
    case "lt.lt":
      return "lt.lt";
    case "lt.lt=":
      return "lt.lt=";
    default:
      return null;
    }
  }

  /** Compare pValue à pCompareTo selon l'opérateur normalisé. */
  public static boolean evalLong(long pValue, String pOperator, Object pCompareTo) {
    // A dot after the first character marks a period operator, and pCompareTo must then hold two
    // bounds.
    if (pOperator != null && pOperator.indexOf('.') > 0) return evalPeriodLong(pValue, pOperator, pCompareTo);
    // A null or blank reference counts as 0.
    long vRef = ObjectConverter.getLong(pCompareTo);
    if (pOperator == OP_EQ) return pValue == vRef;
    if (pOperator == OP_NE) return pValue != vRef;
    if (pOperator == OP_LT) return pValue < vRef;
    if (pOperator == OP_LE) return pValue <= vRef;
    if (pOperator == OP_GT) return pValue > vRef;
    if (pOperator == OP_GE) return pValue >= vRef;
    throw new IllegalArgumentException("Operator unknown: " + pOperator);
  }

  /** Compare pValue aux bornes pBounds selon un opérateur de période. */
  private static boolean evalPeriodLong(long pValue, String pOperator, Object pBounds) {
    long[] vBounds = ObjectConverter.getBoundLong(pBounds);
    long vMin = vBounds[0];
    long vMax = vBounds[1];
    // With bounds [10, 20], "lt=.lt" matches 10 but not 20, and "lt.lt=" matches 20 but not 10. A
    // min greater than max matches nothing.
    boolean vLow = pOperator.startsWith("lt=") ? vMin <= pValue : vMin < pValue;
    boolean vHigh = pOperator.endsWith(".lt=") ? pValue <= vMax : pValue < vMax;
    return vLow && vHigh;
  }

  /** Compare pValue à pCompareTo selon l'opérateur normalisé. */
  public static boolean evalDouble(double pValue, String pOperator, Object pCompareTo) {
    // Only the six simple operators are accepted here; a null or other operator throws.
    double vRef = ObjectConverter.getDouble(pCompareTo);
    if (pOperator == OP_EQ) return pValue == vRef;
    if (pOperator == OP_NE) return pValue != vRef;
    if (pOperator == OP_LT) return pValue < vRef;
    if (pOperator == OP_LE) return pValue <= vRef;
    if (pOperator == OP_GT) return pValue > vRef;
    if (pOperator == OP_GE) return pValue >= vRef;
    throw new IllegalArgumentException("Operator unknown: " + pOperator);
  }

  /**
   * Fonction constante de la valeur (ou des bornes, pour un opérateur de période) convertie en long.
   */
  public static ISearchFunction getFuncLong(String pOperator, Object pValue) {
    // This uses the same dot test as evalLong. The constant holds a long[] of two bounds for a
    // period operator and a Long otherwise.
    if (pOperator != null && pOperator.indexOf('.') > 0) return new ConstantFunc(ObjectConverter.getBoundLong(pValue));
    return new ConstantFunc(Long.valueOf(ObjectConverter.getLong(pValue)));
  }

  /** Fonction constante de la valeur convertie en int. */
  public static ISearchFunction getFuncInt(String pOperator, Object pValue) {
    return new ConstantFunc(Integer.valueOf(ObjectConverter.getInt(pValue)));
  }
}
