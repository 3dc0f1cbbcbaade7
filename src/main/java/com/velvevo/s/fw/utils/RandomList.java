/*
 * Hands out ints from a shared static Random, except that the first two calls on each instance
 * return two distinct values drawn in the constructor, the larger one first.
 */
package com.velvevo.s.fw.utils;

import java.util.Random;

public class RandomList {
  static protected Random sRandom = new Random();
  protected int fOffset = 0;
  protected int fFirstVal = 0;
  protected int fSecondVal = 0;

  public RandomList() {
    fFirstVal = sRandom.nextInt();
    fSecondVal = sRandom.nextInt();
    // Redraws until the two values differ, then swaps them so the first is larger.
    while(fFirstVal == fSecondVal){
      fSecondVal = sRandom.nextInt();
    }
    if(fFirstVal < fSecondVal) {
      int vVal = fFirstVal;
      fFirstVal = fSecondVal;
      fSecondVal = vVal;
    }
  }

  public int nextInt() {
    fOffset++;
    switch (fOffset) {
      case 1:
        return fFirstVal;
      case 2:
        return fSecondVal;
      default:
        return sRandom.nextInt();
    }
  }
}
