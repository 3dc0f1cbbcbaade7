/*
 * Watches the updates of one workspace. hasNewUpdts checks for new updates for a server id, and
 * getNewDistinctUpdtSet iterates them as space, code and update type.
 */
package com.velvevo.m.bdp.item;

public interface IWspWatcher {
   
   /**
    * One shared exception instance is used, so its stack trace is the one captured when this
    * constant was created.
    */
   public static final OutOfWatchException OUTOFWATCH = new OutOfWatchException();

   public String getWspCd();
   public boolean hasNewUpdts(int pServerId) throws OutOfWatchException;
   public IDistinctUpdtIterator getNewDistinctUpdtSet (int pServerId, int pCount) throws OutOfWatchException;
   
   interface IDistinctUpdtIterator {
      public boolean nextUpdt();
      public String getSpace();
      public String getCode();
      public byte getUpdtType();
   }
   
   public static class OutOfWatchException extends Exception {
   }
}
