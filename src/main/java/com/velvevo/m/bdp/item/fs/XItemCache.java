package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.module.identif.HTreatIdentif;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.bdp.module.save.IHModuleSave;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemAttr;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IItemProblem;
import eu.velvevo.wsp.item.impl.ItemDef;
import eu.velvevo.wsp.objecttype.IItemType;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Etat en mémoire d'un item d'un HWorkspaceFs : l'item lu depuis sa source (type, attributs, problèmes), ses liens
 * sortants et les liens qui le pointent.
 * <p>
 * Toutes les méthodes s'appellent sous le verrou du workspace.
 * <ul>
 * <li>fAttrs : les attributs de l'item par triplets (type interné, nom, valeur) ; la valeur d'un "Ref" est un XRef,
 * celle des autres types la valeur sous forme de chaîne.</li>
 * <li>fFirstPointer : la chaîne (par XRef.fNextPointer) des liens des autres items qui pointent cet item ; elle n'est
 * complète que pour les items liés (hLinkIfNeeded), c'est-à-dire une fois tous les items chargés.</li>
 * <li>fStatusItem : -1 si aucun item n'existe à cette uri, STATUS_INTERNAL_REMOVED si ce cache a été retiré du
 * workspace, sinon le statut de l'item (0 ou plus).</li>
 * </ul>
 */
public class XItemCache {

  /** Le cache a été retiré des tables du workspace : il ne doit plus être utilisé. */
  public static final int STATUS_INTERNAL_REMOVED = -100;

  /** Date de lecture d'un cache jamais lu. */
  protected static final long NOT_LOADED = Long.MIN_VALUE;

  /**
   * Un lien "Ref" d'un item (fItem) vers un autre (fPtd). Tant que le lien n'est pas résolu, fPtd est null. Une fois
   * résolu, le lien est aussi chaîné (fNextPointer) dans les pointeurs entrants de fPtd.
   */
  public static class XRef {
    /** L'item qui porte le lien. */
    public XItemCache fItem;
    /** Nom du lien (interné). */
    public String fName;
    /** La référence telle qu'écrite dans l'item (chemin ou id). */
    public String fRefUri;
    /** L'item pointé, null tant que le lien n'est pas résolu. */
    public XItemCache fPtd = null;
    /** Pointeur entrant suivant de fPtd. */
    public XRef fNextPointer = null;

    public XRef(XItemCache pItem, String pName, String pRefUri) {
      fItem = pItem;
      // Names are interned and null becomes "", so names can be compared without null checks.
      fName = pName != null ? pName.intern() : "";
      fRefUri = pRefUri;
    }

    public String getRefName() {
      return fName;
    }

    /** Retire ce lien des pointeurs entrants de fPtd. */
    protected void xUnlink() {
      if (fPtd == null) return;
      XRef vPrev = null;
      for (XRef vRef = fPtd.fFirstPointer; vRef != null; vRef = vRef.fNextPointer) {
        if (vRef == this) {
          // This pointer was the head of the chain, so the head moves to its successor.
          if (vPrev == null) fPtd.fFirstPointer = fNextPointer;
          else vPrev.fNextPointer = fNextPointer;
          break;
        }
        vPrev = vRef;
      }
      // Cleared even when the link was not found in the chain.
      fNextPointer = null;
      fPtd = null;
    }

    /** Chaîne ce lien dans les pointeurs entrants de pPtd. */
    protected void xLinkTo(XItemCache pPtd) {
      // Relinking to the same target is a no-op, which keeps the link from appearing twice in the
      // chain.
      if (fPtd == pPtd) return;
      xUnlink();
      fPtd = pPtd;
      // Pushed at the head: newest pointer first, constant time.
      fNextPointer = pPtd.fFirstPointer;
      pPtd.fFirstPointer = this;
    }

    @Override
    public String toString() {
      return "<ref name=\"" + fName + "\" refUri=\"" + fRefUri + "\"/>";
    }
  }

  protected HWorkspaceFs fWsp;

  /** Uri de l'item (internée). */
  public String fUri;

  /** Id de l'item, null si le workspace ne gère pas les ids ou si l'item n'en a pas. */
  public String fId = null;

  public int fStatusItem = -1;

  public Object[] fAttrs = null;

  public XRef fFirstPointer = null;

  /** Date (source) de l'état en mémoire, sert aussi à nommer l'index des caches de transformation. */
  public long fMemLastModif = NOT_LOADED;

  protected ISrcNode fSubSrcNode;

  protected IItem fItem = null;

  protected IItemType fItemType = null;

  protected XItemCacheData fDatas = null;

  /** Les liens sortants sont résolus. */
  protected boolean fLinked = false;

  /** Item enregistré, en attente du commit de sa transaction. */
  protected IItem fPendingItem = null;

  protected int fPendingClientId = -1;

  public XItemCache(HWorkspaceFs pWsp, ISrcNode pSubSrcNode) {
    fWsp = pWsp;
    fSubSrcNode = pSubSrcNode;
    fUri = pSubSrcNode.getSrcUri().intern();
  }

  public HWorkspaceFs getWsp() {
    return fWsp;
  }

  public String getUri() {
    return fUri;
  }

  public String getId() {
    return fId;
  }

  public IItemType getItemType() {
    return fItemType;
  }

  /**
   * L'uri du type de l'item (l'uri de son holder, comme ItemDef.getUriSs), IItemDef.URI_NULL s'il n'a pas de type.
   */
  public String hGetUriSS() {
    IItemType vItemType = fItemType;
    return vItemType != null ? vItemType.getItemHolder().getUri() : IItemDef.URI_NULL;
  }

  public XRef getFirstPointer() {
    return fFirstPointer;
  }

  public Object[] hGetAttrs() {
    return fAttrs;
  }

  public boolean isExternalItem() {
    return WspSrcUtil.isExternalUri(fUri);
  }

  /**
   * Un cache temporaire : aucun item à cette uri, aucun lien ne le pointe et il n'en porte aucun. Il n'a été créé que
   * par une recherche et peut être retiré par le GC du workspace.
   */
  public boolean isTmpItem() {
    return fStatusItem == -1 && fFirstPointer == null && fAttrs == null;
  }

  /**
   * Fixe l'id de l'item et l'indexe dans le workspace.
   */
  public void setId(String pId) {
    // The index entry is removed only if it still maps to this cache, so a cache that took over
    // the id keeps it.
    if (fId != null && !fId.equals(pId) && fWsp.fItemsById.get(fId) == this) fWsp.fItemsById.remove(fId);
    fId = pId;
    // A null id leaves this cache out of the id index.
    if (pId != null) fWsp.fItemsById.put(pId, this);
  }

  /**
   * Fixe l'id de l'item depuis son noeud, si le workspace gère les ids.
   */
  public void setId(ISrcNode pSrcNode) {
    // Le maître d'un type partagé (WspHandlerMaster) n'a pas de définition : pas d'ids.
    if (fWsp.getWspDefinition() == null || !fWsp.getWspDefinition().isIdAware()) return;
    try {
      setId(SrcFeatureIds.getSrcId(pSrcNode));
    } catch (Exception e) {
      LogMgr.publishException(e, "Reading id failed : " + fUri);
    }
  }

  public synchronized XItemCacheData getDatas() {
    // Created lazily on first use. The lock is the cache itself, not the workspace.
    if (fDatas == null) fDatas = new XItemCacheData(this, fSubSrcNode);
    return fDatas;
  }

  public XItemCacheData getDatasIfExist() {
    return fDatas;
  }

  public WspSrcNodeItem getSource() {
    return getDatas().getWspSrcNodeItem();
  }

  public TransfCacheMgr xGetCacheMgr() {
    return getDatas().getTransfCacheMgr();
  }

  // ------------------ Lecture ------------------

  /**
   * Relit l'item si sa source a changé depuis la dernière lecture.
   * 
   * @param pOnAccess true pour une vérification faite à l'accès : elle est omise pour un cache déjà lu quand le
   *          workspace ne contrôle pas les mises à jour (fCheckUpdateItems), ou pendant un commit.
   */
  public void refresh(boolean pOnAccess) {
    assert Thread.holdsLock(fWsp);
    if (fStatusItem == STATUS_INTERNAL_REMOVED) return;
    // A loaded cache is not checked on access if the workspace does not check updates or is
    // committing.
    if (fMemLastModif != NOT_LOADED && pOnAccess && (!fWsp.fCheckUpdateItems || fWsp.fInUpdate)) return;
    try {
      int vStatus = fSubSrcNode.getContentStatus();
      if (vStatus == -1) {
        // A removal is published only if an item was known.
        if (fStatusItem > -1) xOnRemovedItem(false, -1);
        // -1, not NOT_LOADED, marks the source as read and found absent.
        fMemLastModif = -1;
        return;
      }
      long vLastModif = fSubSrcNode.getTreeLastModif();
      // An unchanged tree date skips the reload only if an item exists. A source that reappears
      // with the same date is still read.
      if (fMemLastModif != NOT_LOADED && vLastModif == fMemLastModif && fStatusItem > -1) return;
      xReload(vLastModif, -1);
    } catch (Exception e) {
      LogMgr.publishException(e, "Refresh item failed : " + fUri);
    }
  }

  /**
   * Relit l'item après une écriture d'une de ses ressources.
   */
  public void reloadAfterUpdate(int pClientId) throws Exception {
    assert Thread.holdsLock(fWsp);
    if (fSubSrcNode.getContentStatus() == -1) {
      if (fStatusItem > -1) xOnRemovedItem(false, pClientId);
      fMemLastModif = -1;
    } else {
      xReload(fSubSrcNode.getTreeLastModif(), pClientId);
    }
  }

  /**
   * Identifie le type de l'item et le remplit par le module de sauvegarde de ce type.
   */
  protected void xReload(long pLastModif, int pClientId) throws Exception {
    // Captured before the reload changes the state. It decides whether an update event fires.
    boolean vWasKnown = fMemLastModif != NOT_LOADED && fStatusItem > -1;
    if (fId == null) setId(fSubSrcNode);
    HStreamHandler vStream = null;
    // The content is read only when its status is 1. Otherwise the type is found without a stream.
    InputStream vIn = fSubSrcNode.getContentStatus() == 1 ? fSubSrcNode.newInputStream(false) : null;
    if (vIn != null) vStream = new HStreamHandler(vIn);
    IItem vItem;
    try {
      IItemType vItemType = HTreatIdentif.findItemType(fWsp, fUri, fSubSrcNode.getContentType(), vStream);
      IItem vPrevious = fWsp.createItem(vItemType, fUri, fId);
      // The source node is set before filling, so the save module works on an item already
      // attached to this cache.
      vPrevious.setSrcNode(getSource());
      IHModuleSave vModuleSave = vItemType != null ? vItemType.getModuleSave() : null;
      vItem = vModuleSave != null ? vModuleSave.hFillItem(vPrevious, null, vStream) : vPrevious;
      // Type sans lecteur de son flux (unkonwnStream) : ses chemins href/src/refUri deviennent des liens, comme dans HModuleSave.hSaveItem.
      if (vModuleSave != null && vModuleSave.isUnknownStream(vItem, fUri)) WspSrcUtil.tryResolvePathsOnUknownStream(vItem, null, vStream);
    } finally {
      // The stream's cache is purged even if identification or filling fails. The state in memory
      // is then left unchanged.
      if (vStream != null) vStream.hCloseAndPurgeCache();
    }
    // Transformation caches from the previous state are dropped before the new one is installed.
    if (fDatas != null) fDatas.deleteCaches();
    fMemLastModif = pLastModif;
    xSetItem(vItem);
    fWsp.xUpdateWspModel(this);
    // A first discovery fires an event only when the workspace asks for discovered items.
    if (vWasKnown || fWsp.fFireDiscoveredItems) fWsp.xFireEventItemUpdated(vItem, null, pClientId);
  }

  /**
   * Installe pItem comme état en mémoire : type, statut et attributs ; les liens sortants sont reconstruits.
   */
  protected void xSetItem(IItem pItem) throws Exception {
    // Outgoing links of the old state must leave their targets' chains before the attributes are
    // replaced. Otherwise those targets would keep stale pointers.
    xUnlinkAll();
    fItem = pItem;
    fItemType = pItem.getItemType();
    int vStatus = pItem.getStatus();
    // Statut non calculé (-99, item lu de sa source) : déduit de ses problèmes, 1 ok, 2 avertissements, 3 erreurs.
    if (vStatus < 0) pItem.setStatus(vStatus = xStatusFromProblems(pItem));
    // Any status still negative is stored as 0.
    fStatusItem = vStatus >= 0 ? vStatus : 0;
    List<Object> vAttrs = null;
    if (pItem.countAttrs() > 0) {
      // Three slots per attribute: two attributes give [type, name, value, type, name, value].
      vAttrs = new ArrayList<>(pItem.countAttrs() * 3);
      for (Iterator<IItemAttr> vIt = pItem.getAttrs(); vIt.hasNext();) {
        IItemAttr vAttr = vIt.next();
        String vType = vAttr.getAttrType().intern();
        vAttrs.add(vType);
        vAttrs.add(vAttr.getAttrName());
        // == is valid because vType was interned and string literals are interned.
        if (vType == "Ref") vAttrs.add(new XRef(this, vAttr.getAttrName(), vAttr.getRefUri()));
        else vAttrs.add(xGetStringValue(vAttr));
      }
    }
    fAttrs = vAttrs != null ? vAttrs.toArray() : null;
    fLinked = false;
    // Linking waits while the workspace is loading, because the targets may not be known yet.
    if (fWsp.hGetStatusItemLoaded() != HWorkspaceFs.STATUS_ALL_ITEM_LOADED_NO) hLinkIfNeeded();
  }

  protected static int xStatusFromProblems(IItem pItem) throws Exception {
    int vStatus = IHItemDef.STATUS_OK;
    for (Iterator<IItemProblem> vIt = pItem.getContentProblems(); vIt.hasNext();) {
      // The first "Error" ends the scan. Any other problem type gives warnings.
      if ("Error".equals(vIt.next().getProblemType())) return IHItemDef.STATUS_ERRORS;
      vStatus = IHItemDef.STATUS_WARNINGS;
    }
    return vStatus;
  }

  protected static String xGetStringValue(IItemAttr pAttr) {
    try {
      return pAttr.getStringValue();
    } catch (Exception e) {
      // An unreadable value is stored as null.
      return null;
    }
  }

  /**
   * Résout les liens sortants (vers des caches créés au besoin, sans les lire) et les chaîne dans les pointeurs
   * entrants des items pointés.
   */
  public void hLinkIfNeeded() {
    assert Thread.holdsLock(fWsp);
    if (fLinked || fAttrs == null) return;
    // Set before resolving. Links that fail to resolve keep fPtd null until the next xSetItem.
    fLinked = true;
    for (int i = 0; i < fAttrs.length; i += 3) {
      if (fAttrs[i] != "Ref") continue;
      XRef vRef = (XRef) fAttrs[i + 2];
      XItemCache vPtd = xResolveRef(vRef.fRefUri);
      if (vPtd != null) vRef.xLinkTo(vPtd);
    }
  }

  protected XItemCache xResolveRef(String pRefUri) {
    if (pRefUri == null || pRefUri.length() == 0) return null;
    try {
      // Id references resolve through the workspace's id index.
      if (SrcFeatureIds.isSrcId(pRefUri)) return fWsp.xGetOrCreateItemCacheById(pRefUri, false);
      String vUri = SrcFeaturePaths.isPathAbsolute(pRefUri) ? pRefUri : SrcFeaturePaths.resolvePath2Uri(pRefUri, fUri, true);
      if (vUri == null) return null;
      // A path into another item's resource links to that item. A link to this item itself is
      // ignored.
      vUri = WspSrcUtil.extractItemUri(vUri);
      if (vUri == null || vUri.equals(fUri)) return null;
      return fWsp.xGetOrCreateItemCache(vUri, false);
    } catch (Exception e) {
      LogMgr.publishException(e, "Resolving link failed : " + pRefUri + " in " + fUri);
      return null;
    }
  }

  protected void xUnlinkAll() {
    if (fAttrs == null) return;
    for (int i = 0; i < fAttrs.length; i += 3) {
      if (fAttrs[i] == "Ref") ((XRef) fAttrs[i + 2]).xUnlink();
    }
  }

  // ------------------ Accès ------------------

  public IItem hCreateItemFromCache() throws Exception {
    // Only an existing item is returned. Status -1 or STATUS_INTERNAL_REMOVED give null.
    return fStatusItem > -1 ? fItem : null;
  }

  public ItemDef hCreateItemDefFromCache() throws Exception {
    // Requires fItem to be an ItemDef.
    return fStatusItem > -1 ? (ItemDef) fItem : null;
  }

  public HItemDefVersNet hCreateItemDefVersNetFromCache() throws Exception {
    return fStatusItem > -1 ? new HItemDefVersNet(fUri) : null;
  }

  // ------------------ Ecriture ------------------

  /**
   * Enregistre l'item sauvegardé dans ce cache.
   * 
   * @param pWaitCommit true si l'item n'est installé qu'au commit (hCommit), false pour l'installer tout de suite.
   */
  public void hSaveInCache(IItem pItem, boolean pWaitCommit, int pClientId) throws Exception {
    assert Thread.holdsLock(fWsp);
    // The saved item's id is taken only if this cache has none yet.
    if (fId == null && pItem.getSrcId() != null) setId(pItem.getSrcId());
    fPendingItem = pItem;
    fPendingClientId = pClientId;
    if (!pWaitCommit) hCommit(pItem);
  }

  /**
   * Installe l'item enregistré et publie sa mise à jour.
   */
  public void hCommit(IItem pItem) throws Exception {
    assert Thread.holdsLock(fWsp);
    // The pending client id applies only to the item saved here. Any other item is committed with
    // -1.
    int vClientId = pItem == fPendingItem ? fPendingClientId : -1;
    fPendingItem = null;
    fPendingClientId = -1;
    if (fDatas != null) fDatas.deleteCaches();
    // The date is taken from the source after the write, so the next refresh does not read it
    // again.
    fMemLastModif = fSubSrcNode.getContentStatus() != -1 ? fSubSrcNode.getTreeLastModif() : -1;
    xSetItem(pItem);
    fWsp.xUpdateWspModel(this);
    fWsp.xFireEventItemUpdated(pItem, null, vClientId);
  }

  /**
   * Abandonne l'item enregistré : l'item est relu depuis sa source.
   */
  public void hRollback(IItem pItem) throws Exception {
    assert Thread.holdsLock(fWsp);
    if (pItem == fPendingItem) {
      fPendingItem = null;
      fPendingClientId = -1;
    }
    // NOT_LOADED makes refresh read the source again even if its date is unchanged.
    fMemLastModif = NOT_LOADED;
    refresh(false);
  }

  // ------------------ Suppression / déplacement ------------------

  /**
   * L'item n'existe plus : ses liens sont défaits, ses caches supprimés et sa suppression publiée.
   * 
   * @param pRemoveFromWsp true pour retirer aussi ce cache des tables du workspace (s'il n'est plus pointé).
   */
  public void xOnRemovedItem(boolean pRemoveFromWsp, int pClientId) {
    assert Thread.holdsLock(fWsp);
    xUnlinkAll();
    fAttrs = null;
    fItem = null;
    fItemType = null;
    fLinked = false;
    fStatusItem = -1;
    if (fDatas != null) fDatas.deleteCaches();
    fWsp.xDeleteAllPrivateData(fUri);
    try {
      fWsp.xUpdateWspModel(this);
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
    fWsp.xFireEventItemRemoved(this, null, pClientId);
    // The cache stays in the tables while other items point to it, so their links keep a target.
    if (pRemoveFromWsp && fFirstPointer == null) {
      fWsp.xRemoveItemFromCache(this);
      // Marked after leaving the tables, so later refreshes on this cache do nothing.
      fStatusItem = STATUS_INTERNAL_REMOVED;
    }
  }

  /**
   * Décharge ce cache de la mémoire (l'item n'est pas supprimé) : ses liens sortants sont défaits.
   * 
   * @param pRemoveFromWsp true pour retirer ce cache des tables du workspace.
   */
  public void hRemove(boolean pRemoveFromWsp, int pClientId) {
    assert Thread.holdsLock(fWsp);
    xUnlinkAll();
    fAttrs = null;
    fItem = null;
    fItemType = null;
    fLinked = false;
    // NOT_LOADED makes the next refresh read the item again.
    fMemLastModif = NOT_LOADED;
    if (pRemoveFromWsp) {
      // Unlike xOnRemovedItem, the cache leaves the tables even if other items still point to it.
      fWsp.xRemoveItemFromCache(this);
      fStatusItem = STATUS_INTERNAL_REMOVED;
    }
  }

  /**
   * L'item de ce cache a été déplacé (même id) vers pTo : les liens qui le désignaient par son id pointent désormais
   * pTo, puis ce cache est relu (il n'a normalement plus d'item).
   */
  public void xRelinkOnMovedId(XItemCache pTo) {
    assert Thread.holdsLock(fWsp);
    XRef vRef = fFirstPointer;
    while (vRef != null) {
      // The successor is saved first because xLinkTo rewrites fNextPointer.
      XRef vNext = vRef.fNextPointer;
      // Only id references follow the move. Path references stay on this uri.
      if (vRef.fRefUri != null && SrcFeatureIds.isSrcId(vRef.fRefUri)) vRef.xLinkTo(pTo);
      vRef = vNext;
    }
    if (fId != null && fWsp.fItemsById.get(fId) == this) fWsp.fItemsById.remove(fId);
    if (pTo.fId != null) fWsp.fItemsById.put(pTo.fId, pTo);
    fId = null;
    // refresh(false) reads the source even when on-access checks are off.
    refresh(false);
  }

  // ------------------ Fichiers ------------------

  /**
   * Supprime un fichier ou un dossier et tout son contenu. Les échecs sont ignorés.
   */
  public static void deleteFiles(File pFile) {
    if (pFile == null) return;
    File[] vChildren = pFile.listFiles();
    // Depth-first, so a folder is empty before it is deleted. listFiles returns null for a plain
    // file.
    if (vChildren != null) for (File vChild : vChildren) {
      deleteFiles(vChild);
    }
    // The result of delete is ignored, as the method's contract says.
    pFile.delete();
  }

  @Override
  public String toString() {
    return "<itemCache uri=\"" + fUri + "\" status=\"" + fStatusItem + "\"/>";
  }
}
