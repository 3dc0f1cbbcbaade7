/*
 * Registers the item search expressions with SearchExpMgr, each under its class's ID constant, and
 * registers ItemPropFunc with SearchFuncMgr under a fixed name.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.SearchExpMgr;
import com.velvevo.src.search.SearchFuncMgr;
import com.velvevo.wsp.src.search.func.ItemPropFunc;

/**
 * Registration happens in the static initializer, so it runs once, and only when the JVM
 * initializes this class; nothing is registered before that.
 */
public class InitSearchExpItem {

  static {
    // Register expressions.
    SearchExpMgr.registerExp(ItemExternals.ID, ItemExternals.class);
    SearchExpMgr.registerExp(ItemOrphan.ID, ItemOrphan.class);
    SearchExpMgr.registerExp(ItemPropsDate.ID, ItemPropsDate.class);
    SearchExpMgr.registerExp(ItemPropsNumber.ID, ItemPropsNumber.class);
    SearchExpMgr.registerExp(ItemPropsRegexp.ID, ItemPropsRegexp.class);
    SearchExpMgr.registerExp(ItemSgnRegexp.ID, ItemSgnRegexp.class);
    SearchExpMgr.registerExp(ItemSrcType.ID, ItemSrcType.class);
    SearchExpMgr.registerExp(ItemStatus.ID, ItemStatus.class);

    // Register function.
    SearchFuncMgr.registerFunction("ItemPropFunc", ItemPropFunc.class);
  }
}
