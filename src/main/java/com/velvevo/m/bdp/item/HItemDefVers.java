/*
 * Item definition extended with version data: a version label, a version comment, a modification
 * date and a user. Only the user has a setter; the other fields are public and assigned directly.
 */
package com.velvevo.m.bdp.item;

import java.util.Date;

public class HItemDefVers extends HItemDef implements IHItemDefVers {
   
   public String fVersion = null;
   public String fComment = null;
   public Date fModifDt = null;
   public String fUsr = null;
   
   public HItemDefVers(IHWorkspace pWsp, String pSpace, String pCode) {
      super(pWsp, pSpace, pCode);
   }
   
   public HItemDefVers(IHWorkspace pWsp) {
      super(pWsp);
   }

   /**
    * The throws clause mirrors IHItemDefVers; the body only returns the field, which may be null.
    */
   public final Date hGetModifDt() throws Exception {
      return fModifDt;
   }

   public final String hGetUser() {
      return fUsr;
   }

   public final String hGetVersion() {
      return fVersion;
   }

   public final String hGetVersionComment() {
      return fComment;
   }

   public final void hSetUser(String pUser) throws Exception {
      fUsr = pUser;
   }
}
