/*
 * Describes one workspace item: its source URI and id, item type, title, signature, status and
 * source node, bound to the workspace given at construction. getUri and getSrcUri both return the
 * same source URI. Some values are derived. The code is computed lazily from the source URI and
 * reset when that URI changes. The holder URI is recomputed whenever the item type is set. The
 * signature falls back to the type's signature type.
 */
package eu.velvevo.wsp.item.impl;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDataKeys;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IItemType;

import java.util.Comparator;

public class ItemDef implements IItemDataKeys, IItemDef {
  /**
   * Shared comparator that orders definitions by source URI.
   */
  public static Comparator sComparSpaceCode = new UriComparator();



  static public class UriComparator implements Comparator {
    @Override
    public int compare(Object pO1, Object pO2) {
      // If either argument is not an IItemDef, the pair compares as equal (0). Otherwise the
      // source URIs are compared with String.compareTo, which throws if the first one is null.
      int vRes = 0;
      if (pO1 instanceof IItemDef && pO2 instanceof IItemDef)
        vRes = ((IItemDef) pO1).getSrcUri().compareTo(((IItemDef) pO2).getSrcUri());
      return vRes;
    }
  }

  protected String fSrcUri = IItem.URI_NULL;
  protected String fSrcId;
  protected IItemType fItemType = null;
  protected String fTitle;
  protected String fSignature;
  protected String fCode;
  protected IWspSrc fSrcNode;
  protected String fUriSs = IItem.URI_NULL;

  /**
   * Stays -99 until setStatus is called.
   */
  protected int fStatus = -99;

  protected IHWorkspace fWorkspace;

  public ItemDef(IHWorkspace pWsp, String pUri, String pSrcId) {
    fWorkspace = pWsp;
    fSrcUri = pUri;
    fSrcId = pSrcId;
  }

  @Override
  public String toString() {
    return fSrcUri;
  }

  @Override
  public String getSrcUri() {
    return fSrcUri;
  }

  @Override
  public String getUri() {
    return fSrcUri;
  }

  @Override
  public String getUriSs() {
    return fUriSs;
  }

  @Override
  public String getSrcId() {
    return fSrcId;
  }

  @Override
  public int getStatus() {
    return fStatus;
  }

  @Override
  public String getTitle() {
    return fTitle;
  }

  @Override
  public IItemType getItemType() {
    return fItemType;
  }

  @Override
  public String getSignature() {
    try{
      // An explicit signature wins; otherwise the item type's signature type is used. If that
      // lookup throws, the exception is logged and null is returned.
      return fSignature != null ? fSignature : fItemType != null ? fItemType.getSignatureType() : null;
    }catch(Exception e){
      LogMgr.publishException(e);
    }
    return null;
  }

  @Override
  public IHWorkspace getWorkspace() {
    return fWorkspace;
  }

  @Override
  public IWspSrc getSrcNode() {
    return fSrcNode;
  }

  @Override
  public String hGetCode() {
    // Cached after the first call, and setSrcUri clears it so the next call recomputes it. A null
    // URI leaves it null.
    if (fCode == null && fSrcUri != null) {
      fCode = HQCode.hGetCodeFromUri(fSrcUri);
    }
    return fCode;
  }

  @Override
  public void setSrcUri(String pSrcUri) {
    fSrcUri = pSrcUri;
    fCode = null;
  }

  @Override
  public void setSrcId(String pSrcId) {
    fSrcId = pSrcId;
  }

  @Override
  public void setStatus(int pStatus) {
    fStatus = pStatus;
  }

  @Override
  public void setSrcNode(IWspSrc pSrcNode) {
    fSrcNode = pSrcNode;
  }

  @Override
  public void setItemType(IItemType pItemType) {
    fItemType = pItemType;
    // Clearing the type resets the holder URI to URI_NULL; setting a type copies the URI of its
    // item holder.
    fUriSs = pItemType != null ? pItemType.getItemHolder().getUri() : URI_NULL;
  }

  @Override
  public void setTitle(String pTitle) {
    fTitle = pTitle;
  }

  @Override
  public void setSignature(String pSgn) {
    fSignature = pSgn;
  }

  protected void xSetSignature(String pSgn) {
    // Interned so that equal signatures share one String instance, which setSignature does not do.
    fSignature = pSgn != null ? pSgn.intern() : null;
  }

}
