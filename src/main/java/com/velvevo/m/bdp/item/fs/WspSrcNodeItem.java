package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.context.ContextWsp;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.act.IModuleActExecutor;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.act.IActExecutable;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.copymove.ICopyMoveAspect;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.tasks.ISrcTask;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.agt.IAgtBag;
import eu.velvevo.core.agt.IBehaviorSheet;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IItemType;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Noeud d'un item d'un HWorkspaceFs : enveloppe le noeud de l'item dans la source du workspace et donne accès à
 * l'item en cache (XItemCacheData), ainsi qu'à ses objets calculés (DOM, feuille de comportements, agents).
 * <p>
 * Un item dont le type attend un dossier (contenu de statut 2) mais qui est stocké comme un fichier est « forcé en
 * dossier » : il se présente comme un dossier dont la ressource principale, du nom de l'item, est le fichier.
 */
public class WspSrcNodeItem extends SrcNodeWrapper implements IWspSrc, ICopyMoveAspect {

  protected XItemCacheData fItemCacheData;

  public WspSrcNodeItem(ISrcNode pSubSource, XItemCacheData pItemCacheData) {
    super(pSubSource);
    fItemCacheData = pItemCacheData;
  }

  public XItemCacheData xGetItemCacheData() {
    return fItemCacheData;
  }

  /**
   * L'uri de ressource de ce noeud dans son item, null pour l'item lui-même.
   */
  protected String xGetUriRes() {
    // This class always answers null. The forced-folder and renaming rules below apply only when
    // it is null.
    return null;
  }

  protected HWorkspaceFs xGetWsp() {
    return fItemCacheData.getItemCache().getWsp();
  }

  @Override
  protected ISrcNode xCreateSrcNode(ISrcNode pNode) {
    // Child nodes are wrapped through WspSrcNodeSpace so they stay in the workspace layer.
    return WspSrcNodeSpace.wrapSubNode(xGetWsp(), pNode);
  }

  /**
   * Le type de l'item attend un dossier alors que l'item est stocké comme un fichier.
   */
  public boolean isForcedAsFolder() {
    // The item's own source node is checked, not this node, so every node of an item gives the
    // same answer.
    WspSrcNodeItem vItemNode = fItemCacheData.getItemCache().getSource();
    // Only content stored as a file (status 1) can be forced to a folder.
    if (vItemNode.getSubSrcNode().getContentStatus() != 1) return false;
    IItemType vType = fItemCacheData.getItemCache().getItemType();
    try {
      return vType != null && vType.getItemContentStatus() == 2;
    } catch (Exception e) {
      // An error reading the type's content status counts as not forced.
      return false;
    }
  }

  @Override
  protected Object getAspectForThis(ISrcAspectDef pDefinition) {
    try {
      if (pDefinition == IWspSrc.WORKSPACE_ASPECT_TYPE) return xGetWsp();
      if (pDefinition == IWspSrc.ITEM_ASPECT_TYPE || pDefinition == IWspSrc.ITEMDEF_ASPECT_TYPE) {
        // Locking the workspace keeps a reload (xReloadItem) from running between the refresh and
        // the creation from the cache.
        synchronized (xGetWsp()) {
          XItemCache vCache = fItemCacheData.getItemCache();
          vCache.refresh(true);
          return pDefinition == IWspSrc.ITEM_ASPECT_TYPE ? vCache.hCreateItemFromCache() : vCache.hCreateItemDefFromCache();
        }
      }
      if (pDefinition == IWspSrc.ITEMTYPE_ASPECT_TYPE) return fItemCacheData.getItemCache().getItemType();
      if (pDefinition == SrcFeatureCachedObjects.DOM_ASPECT_TYPE) return fItemCacheData.getDom(this);
      // Feuille de comportement et sac d'agents : objets en cache de l'item, rendus par un ICachedObjectAspect (type de ces aspects).
      if (pDefinition == IBehaviorSheet.BS_ASPECT_TYPE) return (ICachedObjectAspect) (d, c) -> fItemCacheData.getBs(this);
      if (pDefinition == IAgtBag.AGTBAG_ASPECT_TYPE) return (ICachedObjectAspect) (d, c) -> fItemCacheData.getAgtBag(this);
      // Checked after the exact matches above, so those matches take precedence.
      if (IWspSrc.WSPSRC_ASPECT_TYPE.isUsableAs(pDefinition)) return this;
      // Copie et déplacement vers ce noeud : copyFrom / moveFrom, qui appliquent le plan de renommage courant.
      if (pDefinition == ICopyMoveAspect.TYPE) return this;
      // La tâche d'un item-tâche (bijection, non transmise par le wrapper) : celle du noeud enveloppé.
      if (pDefinition == ISrcTask.TYPE) return getSubSrcNode().getAspect(ISrcTask.TYPE);
      // Acte planifié (SvcAct) : exécuté par le module du type de l'item qui sait exécuter un acte (ex. HModuleSaveTask).
      if (pDefinition == IActExecutable.TYPE) {
        IItemType vType = fItemCacheData.getItemCache().getItemType();
        IModuleActExecutor vExec = vType == null ? null : (IModuleActExecutor) vType.getModuleByClass(IModuleActExecutor.class);
        // The item definition is fetched when the act runs. A type with no executor module falls
        // through to the wrapper.
        if (vExec != null) return (IActExecutable) () -> vExec.executeAct(getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE));
      }
    } catch (Exception e) {
      // Checked exceptions are wrapped because this method declares none.
      throw TunneledException.wrap(e);
    }
    return super.getAspectForThis(pDefinition);
  }

  @Override
  public IWspSrc.WspNodeType getWspNodeType() {
    return IWspSrc.WspNodeType.item;
  }

  @Override
  public IHWorkspace getWorkspace() {
    return xGetWsp();
  }

  @Override
  public int getContentStatus() {
    int vSt = getSubSrcNode().getContentStatus();
    // Only the item itself is reported as a folder. Its resource nodes keep the wrapped status.
    if (vSt == 1 && xGetUriRes() == null && isForcedAsFolder()) return 2;
    return vSt;
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChildren) {
    // A forced folder lists one child named like the item. A request for folder children only (2)
    // goes to the wrapped listing.
    if (xGetUriRes() == null && pStatusChildren != 2 && isForcedAsFolder()) {
      if (pListToAppend == null) pListToAppend = new ArrayList<>(1);
      pListToAppend.add(getContentName());
      return pListToAppend;
    }
    return super.listChildrenNames(pListToAppend, pStatusChildren);
  }

  @Override
  public boolean removeSrc() throws Exception {
    boolean vResult = getSubSrcNode().removeSrc();
    // The item is reloaded only when the removal succeeded.
    if (vResult) xReloadItem();
    return vResult;
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    final OutputStream vOut = getSubSrcNode().newOutputStream(pEnsureBuffered);
    // With no output stream there is nothing to write and no reload.
    if (vOut == null) return null;
    // L'item est relu une fois le flux fermé.
    return new java.io.FilterOutputStream(vOut) {
      @Override
      public void write(byte[] pB, int pOff, int pLen) throws java.io.IOException {
        // Forwards the whole array at once, since FilterOutputStream otherwise writes one byte at
        // a time.
        out.write(pB, pOff, pLen);
      }

      @Override
      public void close() throws java.io.IOException {
        // The underlying stream is closed first so that the reload sees the written content.
        super.close();
        try {
          xReloadItem();
        } catch (Exception e) {
          // close can only throw IOException, so reload errors are wrapped.
          throw new java.io.IOException(e);
        }
      }
    };
  }

  /**
   * Copie pFrom sur ce noeud. Si un plan de renommage est fixé pour le thread (WspSrcUtil.setCurrentRenamingPlan)
   * et que pFrom est un item dont le type sait réécrire les références, le contenu copié est réécrit selon ce plan.
   */
  public void copyFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    // The renamed content is computed from pFrom before the copy, while pFrom still holds its
    // content.
    IByteStream vRenamed = xRenameStreamFrom(pFrom);
    SrcFeatureCopyMove.defaultCopy(pFrom, this, pIfTargetExist, pOptions);
    // When renaming applies, the rewritten content replaces the copied bytes. Otherwise the copy
    // is kept as is.
    xWriteRenamed(vRenamed);
    xReloadItem();
  }

  public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    // Computed before the move, which takes the content away from pFrom.
    IByteStream vRenamed = xRenameStreamFrom(pFrom);
    SrcFeatureCopyMove.defaultMove(pFrom, this, pIfTargetExist, pOptions);
    xWriteRenamed(vRenamed);
    xReloadItem();
  }

  protected IByteStream xRenameStreamFrom(ISrcNode pFrom) throws Exception {
    IHRenamingPlan vPlan = WspSrcUtil.getCurrentRenamingPlan();
    // Renaming applies only with a current plan, on the item itself, and when pFrom is a file.
    if (vPlan == null || xGetUriRes() != null || pFrom.getContentStatus() != 1) return null;
    IItem vItem = pFrom.getAspect(IWspSrc.ITEM_ASPECT_TYPE);
    if (vItem == null || vItem.getItemType() == null) return null;
    IHModuleRename vModule = vItem.getItemType().getModuleRename();
    if (vModule == null || !vModule.isStreamRenamable(pFrom)) return null;
    IByteStream vStream = vModule.renameStream(vPlan, pFrom, this);
    return vStream != null ? vStream.transformAsBlob() : null;
  }

  protected void xWriteRenamed(IByteStream pStream) throws Exception {
    if (pStream == null) return;
    try (InputStream vIn = pStream.getInputStream(true); OutputStream vOut = getSubSrcNode().newOutputStream(true)) {
      // With no output stream nothing is written. The input is still closed by the try block.
      if (vOut == null) return;
      vIn.transferTo(vOut);
    }
  }

  protected void xReloadItem() throws Exception {
    // Uses the same workspace lock as the creation of the item aspects.
    synchronized (xGetWsp()) {
      fItemCacheData.getItemCache().reloadAfterUpdate(ContextWsp.getThreadClient());
    }
  }

  @Override
  public String toString() {
    return "<wspSrcNodeItem uri='" + getSrcUri() + "'/>";
  }
}
