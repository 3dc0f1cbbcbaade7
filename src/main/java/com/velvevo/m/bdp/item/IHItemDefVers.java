/*
 * Adds a version label, a version comment, a user and a modification date to an item definition,
 * along with the XML attribute name for each. Only the date getter declares Exception.
 */
package com.velvevo.m.bdp.item;

import java.util.Date;

public interface IHItemDefVers extends IHItemDef {
   public static final String TAG_ITEM_ATT_MODIFDT = "mDt";
   public static final String TAG_ITEM_ATT_USR = "usr";
   public static final String TAG_ITEM_ATT_VERSION = "vrs";
   public static final String TAG_ITEM_ATT_VERSCOMM = "vrsCom";
   
   public String hGetVersion();
   public String hGetVersionComment();
   public String hGetUser();
   public Date hGetModifDt() throws Exception;
}
