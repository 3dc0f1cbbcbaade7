/*
 * Item request set by a space code and a boolean pRecurSs flag.
 */
package com.velvevo.m.bdp.item;

public interface IHReqItemBySpace extends IHReqItem
{
   public void hSetValues ( String pSpace, boolean pRecurSs ) ;
}
