/*
 * Record of one history entry of an item: its id, history date, save date, version and user. All
 * values are fixed by the constructor and read through getters, with no setters.
 */
package com.velvevo.m.bdp.item;

import java.util.Date;

public class HHistoItem {
   
   protected int fIdHisto = 0;
   protected Date fHistoDate = null;
   protected Date fSaveDate = null;
   protected String fVersion = null;
   protected String fUser = null;

   /**
    * The Date objects are stored as passed, so a caller that later mutates one changes this entry
    * too.
    */
   public HHistoItem(int pIdHisto, Date pHistoDate, Date pSaveDate, String pVersion, String pUser) {
      fIdHisto = pIdHisto;
      fHistoDate = pHistoDate;
      fSaveDate = pSaveDate;
      fVersion = pVersion;
      fUser = pUser;
   }
   
   public String hGetVersion() {
      return fVersion;
   }
   
   public String hGetUser() {
      return fUser;
   }

   public Date hGetHistoDate() {
      return fHistoDate;
   }
   
   public Date hGetSaveDate() {
      return fSaveDate;
   }
   
   public int hGetIdHisto() {
      return fIdHisto;
   }
}
