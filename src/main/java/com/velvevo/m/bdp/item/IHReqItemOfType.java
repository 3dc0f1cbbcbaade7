/*
 * Item request set by a space and a code.
 */
package com.velvevo.m.bdp.item;

public interface IHReqItemOfType extends IHReqItem {

   public void hSetValues(String pSpace, String pCode);
}
