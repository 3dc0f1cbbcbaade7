/*
 * Item request set by a pointer kind, ref (1) or link (2), and by the space and code of an
 * attribute.
 */
package com.velvevo.m.bdp.item;

public interface IHReqItemPointed extends IHReqItem {

   public void hSetValues(int pTypePointed, String pSpaceAttr, String pCodeAttr);

   public static final int POINTER_REF = 1;
      
   public static final int POINTER_LINK = 2; 

}
