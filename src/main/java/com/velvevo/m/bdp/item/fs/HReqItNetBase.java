package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.item.IHReqItNetBase;

import eu.velvevo.commons.util.collections.IPredicate;

/**
 * Requête réseau de base sur un HWorkspaceFs : ajoute à un item les liens résolus, descendants (liens "Ref" de
 * l'item) ou ascendants (liens des autres items vers celui-ci), filtrés sur le nom du lien. Seuls les items
 * existants sont retenus.
 */
public class HReqItNetBase implements IHReqItNetBase {

  /**
   * Defaults to following the item's own links until setFilters is called.
   */
  protected int fDir = DIR_DESC;

  /**
   * A null filter accepts every link name.
   */
  protected IPredicate<String> fLinkNameFilter = null;

  @Override
  public void setFilters(int pDir, IPredicate<String> pLinkNameFilter) {
    fDir = pDir;
    fLinkNameFilter = pLinkNameFilter;
  }

  /**
   * Appelé sous le verrou du workspace.
   */
  public void xAddPointers(HItemDefVersNet pItemNet, XItemCache pItemCache) {
    if (fDir == DIR_ASC) {
      // Ascending mode walks the chain of caches that point to this item, through fFirstPointer
      // and fNextPointer.
      for (XItemCache.XRef vRef = pItemCache.fFirstPointer; vRef != null; vRef = vRef.fNextPointer) {
        if (vRef.fItem.fStatusItem > -1 && xMatch(vRef.fName)) pItemNet.addPointer(vRef.fName, vRef.fItem.fUri);
      }
    } else {
      // Descending mode needs the item's links resolved before its attributes are read.
      pItemCache.hLinkIfNeeded();
      Object[] vAttrs = pItemCache.fAttrs;
      if (vAttrs == null) return;
      // Attributes are stored flat, three slots per attribute. The first slot holds the kind, and
      // for "Ref" the third holds the XRef.
      for (int i = 0; i < vAttrs.length; i += 3) {
        if (vAttrs[i] != "Ref") continue;
        XItemCache.XRef vRef = (XItemCache.XRef) vAttrs[i + 2];
        // Skips an unresolved target (fPtd null) as well as one whose status is -1 or below.
        if (vRef.fPtd != null && vRef.fPtd.fStatusItem > -1 && xMatch(vRef.fName)) pItemNet.addPointer(vRef.fName, vRef.fPtd.fUri);
      }
    }
  }

  protected boolean xMatch(String pLinkName) {
    return fLinkNameFilter == null || fLinkNameFilter.match(pLinkName);
  }
}
