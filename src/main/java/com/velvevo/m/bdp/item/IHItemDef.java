/*
 * Read-only contract of an item definition: code, space, two numeric ids, title, signature, status
 * and owning workspace. It also defines the null id, the status values and the XML attribute names
 * of the item element.
 */
package com.velvevo.m.bdp.item;

public interface IHItemDef {
   /**
    * -1 marks an id that is not assigned; HItemDef starts both of its ids at this value.
    */
   public static final int ID_NULL = -1;
   public static final int STATUS_NULL = -1;
   /**
    * Kept apart from STATUS_NULL (-1); HItemDef holds this value (-99) until a status is assigned.
    */
   public static final int STATUS_UNKNOWN = -99;
   public static final int STATUS_OK = 1;
   public static final int STATUS_WARNINGS = 2;
   public static final int STATUS_ERRORS = 3;
   /**
    * The validation states, 11 and 12, are numbered apart from the check results 1 to 3.
    */
   public static final int STATUS_VALIDPENDING = 11;
   public static final int STATUS_UNVALIDATED = 12;
   
   public static final String TAG_ITEM = "item";
   public static final String TAG_ITEM_ATT_CODE = "cd";
   public static final String TAG_ITEM_ATT_CODENS = "sp";
   public static final String TAG_ITEM_ATT_TITLE = "ti";
   public static final String TAG_ITEM_ATT_SIGNATURE = "sgn";
   public static final String TAG_ITEM_ATT_IDITEM = "idIt";
   public static final String TAG_ITEM_ATT_IDSS = "idSs";
   public static final String TAG_ITEM_ATT_STATUS = "status";
   public static final String TAG_ITEM_ATT_CODESS = "cdSs";
   public static final String TAG_ITEM_ATT_CODESSNS = "spSs";
   
   public String hGetCode();
   public String hGetSpace();
   public int hGetId();
   public int hGetIdSs();
   public String hGetTitle();
   public String hGetSignature();
   public int hGetStatus();
   
   public IHWorkspace hGetWorkspace();
}
