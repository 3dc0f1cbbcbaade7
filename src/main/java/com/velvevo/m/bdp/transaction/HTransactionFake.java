/*
 * Transaction type with no members beyond one shared instance.
 */
package com.velvevo.m.bdp.transaction;

public class HTransactionFake implements IHTransaction {
  public static HTransactionFake sSingleton = new HTransactionFake();
}
