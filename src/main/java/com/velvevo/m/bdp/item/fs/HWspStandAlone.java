package com.velvevo.m.bdp.item.fs;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.basic.FsBasicFactory;
import com.velvevo.src.helpers.util.SrcNodeFrontEnd;
import com.velvevo.src.helpers.util.SrcServerMultiSources;

import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.objecttype.ItemType;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.wsptype.WspType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Workspace fs autonome : sa source est le contenu du workspace, recouvert par les types d'items de base (sous
 * URI_ADMIN_SPACE) et par ses espaces système.
 */
public class HWspStandAlone extends HWorkspaceFs {

  protected ExtPoints fExtPoints = null;

  protected PermissionMgr fPermissionMgr = new PermissionMgr(PermissionMgr.GLOBAL);

  /** Les surcharges de types d'items déclarées par le type de workspace et ses options. */
  protected List fOverlaysSs = null;

  public HWspStandAlone(HRepositoryFsBase pRepository, IWspDefinition pWspDef) {
    super(pRepository, pWspDef);
  }

  /**
   * Monte les sources et charge les types d'items du workspace.
   * 
   * @param pContentRoot le contenu du workspace (peut être null : seuls les espaces système sont montés).
   * @param pFolderSsOfSs le dossier des types de base, monté sous URI_ADMIN_SPACE.
   * @param pSpaceDefs les espaces système (HSystemSpaceDef).
   */
  public void wInitStandAlone(ISrcNode pContentRoot, ISrcNode pFolderSsOfSs, ISrcNode pFolderGeneration, List pSpaceDefs, File pTransfCache, File pPrivateData, List pOverlaysSs) throws Exception {
    // The overlays are added in this order: the workspace content at the root, the base types
    // under URI_ADMIN_SPACE, then each system space in list order.
    SrcServerMultiSources vServer = new SrcServerMultiSources();
    if (pContentRoot != null) vServer.addOverlay("", pContentRoot);
    if (pFolderSsOfSs != null) vServer.addOverlay(URI_ADMIN_SPACE, pFolderSsOfSs);
    if (pSpaceDefs != null) for (Object vObj : pSpaceDefs) {
      HSystemSpaceDef vDef = (HSystemSpaceDef) vObj;
      String vSpace = vDef.getSpace();
      if (vSpace.length() > 0 && vSpace.charAt(0) != '/') vSpace = "/".concat(vSpace);
      vServer.addOverlay(vSpace, vDef.getSource());
    }
    // Locked only once every overlay has been added.
    vServer.setOverlaysLocked(true);
    fSubSrcNode = new SrcNodeFrontEnd(vServer, "");
    fWspSrcNode = new WspSrcNodeRoot(this, fSubSrcNode);
    fFolderGeneration = pFolderGeneration;
    fTransfCache = pTransfCache;
    if (pPrivateData != null) {
      // The private data folder is created if it is missing, before its canonical file is taken.
      pPrivateData.mkdirs();
      fPrivateData = FsBasicFactory.newNodeFromCanonicalFile(pPrivateData.getCanonicalFile());
    }
    fOverlaysSs = pOverlaysSs;
    // The map is reset on every init, so types from an earlier load never remain.
    fItemTypesByUri = new HashMap<String, IItemType.IItemTypeInternal>();
    // Les types de base d'abord, puis les espaces système à précharger.
    synchronized (this) {
      // root.ss.xml est le type des types : il est son propre type, enregistré avant la lecture des items qui le désignent.
      xRegisterRootItemType();
      if (pFolderSsOfSs != null) xLoadAllItems(URI_ADMIN_SPACE);
      if (pSpaceDefs != null) for (Object vObj : pSpaceDefs) {
        HSystemSpaceDef vDef = (HSystemSpaceDef) vObj;
        // Only spaces flagged for preload are read here. The others are mounted without loading
        // their items.
        if (vDef.isNeedPreload()) {
          String vSpace = vDef.getSpace();
          xLoadAllItems(vSpace.length() > 0 && vSpace.charAt(0) != '/' ? "/".concat(vSpace) : vSpace);
        }
      }
    }
  }

  /**
   * Enregistre le type racine (URI_SS_OF_SS) tenu par un item provisoire : la lecture de root.ss.xml (xLoadAllItems)
   * l'identifie par ce type et le remplace par le type tenu par l'item lu (xUpdateWspModel).
   */
  protected void xRegisterRootItemType() {
    IWspSrc vNode = findNodeByUri(URI_SS_OF_SS);
    if (vNode == null || vNode.getContentStatus() != 1) return;
    IItem vHolder = createItem(null, URI_SS_OF_SS, null);
    vHolder.setSrcNode(vNode);
    fItemTypesByUri.put(URI_SS_OF_SS, new ItemType(this, vHolder, xGetContentOverlay(URI_SS_OF_SS)));
  }

  /**
   * Les surcharges (OverlaySs) que le type de workspace et ses options déclarent pour le type pSsUri, dans leur ordre.
   */
  @Override
  protected String[] xGetContentOverlay(String pSsUri) {
    // Returns null both when there are no overlays and when none match pSsUri, never an empty
    // array.
    if (fOverlaysSs == null) return null;
    List<String> vContents = new ArrayList<String>(2);
    for (Object vObj : fOverlaysSs) {
      WspType.OverlaySs vOverlay = (WspType.OverlaySs) vObj;
      // Entries keep the order of fOverlaysSs, which xFillOverlaysSs builds depth first over the
      // type and its options.
      if (pSsUri.equals(vOverlay.fUriSs)) vContents.add(vOverlay.fContent);
    }
    return vContents.isEmpty() ? null : vContents.toArray(new String[vContents.size()]);
  }

  @Override
  public String hGetCodeWorkspace() {
    return fWspDefinition != null ? fWspDefinition.getWspCode() : null;
  }

  @Override
  public synchronized ExtPoints getExtPoints() {
    // Created on first use. The method is synchronized so concurrent callers share one instance.
    if (fExtPoints == null) fExtPoints = new ExtPoints(true);
    return fExtPoints;
  }

  @Override
  public PermissionMgr getPermissionMgr() {
    return fPermissionMgr;
  }
}
