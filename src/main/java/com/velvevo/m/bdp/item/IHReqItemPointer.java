/*
 * Has the same criteria shape as IHReqItemPointed, with its own POINTER_REF (1) and POINTER_LINK
 * (2) values.
 */
package com.velvevo.m.bdp.item;

public interface IHReqItemPointer extends IHReqItem {

   public static final int POINTER_REF = 1;
   
   public static final int POINTER_LINK = 2;

   public void hSetValues(int pTypePointer, String pSpaceAttr, String pCodeAttr);
}
