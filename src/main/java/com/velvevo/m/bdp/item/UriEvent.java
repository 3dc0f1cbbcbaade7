package com.velvevo.m.bdp.item;

import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;

/**
 * Evenement sur un URI.
 */
public class UriEvent {

  /** L'évenement est une mise à jour */
  public static final byte TYPE_EVENT_UPDATE  = 0x01;
  /** L'évenement est une supression */
  public static final byte TYPE_EVENT_REMOVE  = 0x02;
  /** L'évenement est un update de status */
  public static final byte TYPE_EVENT_STATUS  = 0x03;
  
  /** Wsp associé */
  public IHWorkspace fWsp = null;
  /** Item associé */
  public IItem fItem = null;
  
  /** L'URI de l'item */
  public String fUriItem = IItemDef.URI_NULL;

  /** L'id de l'item, null s'il n'est pas connu */
  public String fIdItem = null;

  /** Le type d'événement */
  public UriEventType fTypeEvent;
  
  /** Le client */
  public int fClientId = -1;

  /**
   * The uri is read from the item, so pItem must not be null.
   */
  public UriEvent(IHWorkspace pWsp, IItem pItem, UriEventType pTypeEvent, int pClientId) {
    fWsp = pWsp;
    fItem = pItem;
    fUriItem = pItem.getUri();
    fTypeEvent = pTypeEvent;
    fClientId = pClientId;
  }

  /**
   * Builds an event from the uri alone and leaves fItem null. Listeners must therefore rely on
   * fUriItem, not fItem.
   */
  public UriEvent(IHWorkspace pWsp, String pUriItem, UriEventType pTypeEvent, int pClientId) {
    fWsp = pWsp;
    fUriItem = pUriItem;
    fTypeEvent = pTypeEvent;
    fClientId = pClientId;
  }

  /**
   * Like the uri-only form, with the item id (for an item that is gone, whose id can no longer be read).
   */
  public UriEvent(IHWorkspace pWsp, String pUriItem, String pIdItem, UriEventType pTypeEvent, int pClientId) {
    this(pWsp, pUriItem, pTypeEvent, pClientId);
    fIdItem = pIdItem;
  }

}
