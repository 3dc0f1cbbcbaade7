/*
 * Item request set by one status selector. The ALL_ITEMS constants, 1001 to 1005, select all
 * items, or only those that are valid, in error, with warnings, or REVAL.
 */
package com.velvevo.m.bdp.item;

public interface IHReqItemInStatus extends IHReqItem {
   
   public static final int ALL_ITEMS              = 1001;
   public static final int ALL_ITEMS_VALID        = 1002;
   public static final int ALL_ITEMS_ERROR        = 1003;
   public static final int ALL_ITEMS_WARNING      = 1004;
   public static final int ALL_ITEMS_REVAL        = 1005;

   public void hSetValues(int pStatus);
      
}
