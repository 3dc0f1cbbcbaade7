package com.velvevo.m.bdp.item.fs;

import com.velvevo.src.search.ISearchResultRow;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.item.IWspSrc;

import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Gère les items externes chargés dans un workspace et leur déchargement.
 */
public class ExternalItemsMgr {
  
  /** Le workspace associé à cet objet */
  protected HWorkspaceFs fWsp;
  
  /** Les Uris des items externes à checker */
  protected String[] fUrisToCheck ;
  protected int fUrisToCheckCount;

  public ExternalItemsMgr(HWorkspaceFs pWsp) {
    fWsp = pWsp;
    fUrisToCheck = new String[32];
    fUrisToCheckCount = 0;
  }
  
  /**
   * Permet d'ajouter uri d'un item externe.
   */
  public void addExternalItem(String pUri) {
    // Check la synchronisation ...
    assert Thread.holdsLock(fWsp);
    // Ajout l'uri
    if (fUrisToCheckCount == fUrisToCheck.length ) {
      // Grows by a fixed 128 slots. For example, 32 becomes 160.
      String[] vNewArray = new String[fUrisToCheck.length + 128];
      System.arraycopy(fUrisToCheck, 0, vNewArray, 0, fUrisToCheckCount);
      fUrisToCheck = vNewArray;
    }
    // Duplicates are not filtered here. getExternalsItemsInUse merges them through its TreeMap.
    fUrisToCheck[fUrisToCheckCount++] = pUri;        
  }

  /**
   * Permet de récupérer la liste des IWspSrc qui sont externe à ce Wsp mais qui sont encours d'utilisation.
   * 
   * @return L'ensemble des IWspSrc trié 
   */
  public Iterator<IWspSrc> getExternalsItemsInUse() {
    
    // Charge en cache l'ensemble des items externes
    synchronized(fWsp) {
      // Loads every listed uri before the GC. A failing uri is logged and skipped so the others
      // still load.
      int vCount = fUrisToCheckCount;
      for (int i = 0;  i < vCount ; i++) {
        try {
          fWsp.xGetItemCache(fUrisToCheck[i]);
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
    }
    
    // Mise à jour de GC
    executeGc();
    
    // Sources des items restants, triées et dédoublonnées par uri
    TreeMap<IWspSrc, IWspSrc> vMap = new TreeMap<IWspSrc, IWspSrc>(ISearchResultRow.COMPARATOR_SRCNODE_ONURI); 
    
    // Check la synchronisation ...
    synchronized(fWsp) {
      // Runs after the GC, so only uris kept by executeGc are scanned. Items not in memory are
      // skipped.
      int vCount = fUrisToCheckCount;
      for (int i = 0;  i < vCount ; i++) {
        try {
          XItemCache vItem = fWsp.xGetItemCacheIfInMem(fUrisToCheck[i]);
          if (vItem!=null) {
            IWspSrc vWspSrcNode = vItem.getDatas().getWspSrcNodeItem();
            if (vWspSrcNode!=null) vMap.put(vWspSrcNode,vWspSrcNode);
          }
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
    }
    // Keys are ordered by uri through the comparator. Sources with equal uris collapse into one
    // entry.
    return vMap.keySet().iterator();
  }

  /**
   * Parcourt la liste des items externes en mémoire et décharge ceux qui ne sont plus référencés
   * par un item non externe, ni liés à un tel item.
   */
  public int executeGc() {
    // Returns the number of external items unloaded.
    int vRemoved = 0;
    // Check la synchronisation ...
    synchronized (fWsp) {
      // Fast exit sur liste vide ...
      if (fUrisToCheckCount==0) return 0;
      // Table des items marqués comme lié à d'autres item parmis la liste ...
      boolean[] vHasParentRef = new boolean[fUrisToCheckCount];
      
      // Liste des items liés à d'autres 
      HashSet<String> vLinkedUriMarked = new HashSet<String>();
      
      // On cherche les items pointés par des items non externes, puis on marque les items qu'ils référencent
      for (int i = 0; i<fUrisToCheckCount; i++) {
        // Uri déjà écartée ou item déjà marqué comme référencé ...
        if (fUrisToCheck[i] ==null ||vHasParentRef[i]) continue;
        // Si l'item est lié à un item référencé, il est conservé
        if (vLinkedUriMarked.contains(fUrisToCheck[i])) {
          // An item reached from a kept item is kept without looking at its own pointers.
          vHasParentRef[i] = true;
          continue;
        }
        // Récup de l'item en mémoire
        try {
          // The uri is no longer in memory, so it is cleared and compaction drops it.
          XItemCache vItemCache = fWsp.xGetItemCacheIfInMem(fUrisToCheck[i]) ;
          if (vItemCache==null) {
            fUrisToCheck[i] =null;
            continue;
          }
          // Cherche un pointeur provenant d'un item non externe
          XItemCache.XRef vPointer = vItemCache.fFirstPointer;
          while (vPointer!=null && vPointer.fItem.isExternalItem()) vPointer = vPointer.fNextPointer;
          // Si on a trouvé un tel pointeur on doit le traiter ...
          if (vPointer!=null) {
            // On marque l'item comme ayant des références.
            vHasParentRef[i] = true;
            // On ajoute les items qu'il référence à la liste des items liés ...
            markLinkedItems(vLinkedUriMarked, vItemCache);  
          }
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
      
      // Collect des items n'ayant plus aucune référence ...
      int vNextOffset = 0;
      // Compaction: kept uris move down in order, unreferenced ones are unloaded, and cleared
      // slots are dropped.
      for (int i = 0; i<fUrisToCheckCount; i++) {
        if (fUrisToCheck[i] ==null) continue;
        if (vHasParentRef[i] || vLinkedUriMarked.contains(fUrisToCheck[i])) fUrisToCheck[vNextOffset++] = fUrisToCheck[i];
        else {
          try {
            XItemCache vItemCache = fWsp.xGetItemCacheIfInMem(fUrisToCheck[i]) ;
            if (vItemCache!=null) {
              vItemCache.hRemove(true, -1);
              vRemoved++;
            }
          } catch (Exception e) {
            LogMgr.publishException(e, "Remove extrenal item failed : "+fUrisToCheck[i]);
          }
        }
      }
      
      // On resize la tab ...
      if (vNextOffset < fUrisToCheck.length - 256) {
        // Shrinks only when more than 256 slots would stay unused, keeping 128 spare. For example,
        // length 512 with 100 kept gives length 228.
        String[] vNewArray = new String[vNextOffset + 128];
        System.arraycopy(fUrisToCheck, 0, vNewArray, 0, vNextOffset);
        fUrisToCheck = vNewArray;
      }
      // After this, slots below the count hold only kept, non-null uris.
      fUrisToCheckCount = vNextOffset;
    }
    return vRemoved;
  }

  /**
   * Marque récursivement les uris des items référencés par un item.
   */
  protected void markLinkedItems(HashSet<String> pLinkedUriMarked, XItemCache pItemCache) {
    // Pas de donnée, rien à marquer ...
    if (pItemCache.fAttrs==null) return;
    // Parcours des données afin de trouver les pointeurs ...
    for (int k=0; k< pItemCache.fAttrs.length; k+=3) {
      // Ref ... clé comparée par identité ...
      if (pItemCache.fAttrs[k]=="Ref") {
        // Récup de la valeur du pointeur ...
        XItemCache vPtdItem = ((XItemCache.XRef) pItemCache.fAttrs[k + 2]).fPtd;
        // L'item est il déjà cité ?
        if (vPtdItem!=null && pLinkedUriMarked.add(vPtdItem.getUri()) ) {
          // add returns false for an uri already marked, which stops the recursion on reference
          // cycles.
          markLinkedItems(pLinkedUriMarked, vPtdItem) ;
        }
      }
    }
  }
}
