/*
 * Event describing a change to an item, tied to a workspace, a transaction and the client id that
 * caused it. The constructor that takes an item yields an update event and copies the item's id,
 * while the one that takes only an id yields a removal event.
 */
package com.velvevo.m.bdp.item;

import com.velvevo.m.bdp.transaction.IHTransaction;

public class HItemUpdatesEvent {
   
   public static final byte TYPE_EVENT_UPDATE = 1;
   public static final byte TYPE_EVENT_REMOVE = 2;
   public static final byte TYPE_EVENT_STATUS = 3;

   public IHWorkspace fWsp = null;
   public IHTransaction fTrans = null;
   public IHItem fItem = null;
   public int fIdItem = 0;
   public int fTypeEvent = 0;
   public int fClientId = -1;
   
   public HItemUpdatesEvent(IHWorkspace pWsp, IHItem pItem, IHTransaction pTrans, int pClientId) {
      fWsp = pWsp;
      fItem = pItem;
      // pItem must be non-null, because its id is read here.
      fIdItem = pItem.hGetId();
      fTypeEvent = TYPE_EVENT_UPDATE;
      fTrans = pTrans;
      fClientId = pClientId;
   }
   
   public HItemUpdatesEvent(IHWorkspace pWsp, int pItemId, IHTransaction pTrans, int pClientId) {
      fWsp = pWsp;
      // fItem stays null for removals, so consumers must rely on fIdItem.
      fIdItem = pItemId;
      fTypeEvent = TYPE_EVENT_REMOVE;
      fTrans = pTrans;
      fClientId = pClientId;
   }
}
