package com.velvevo.m.bdp.item.fs;

import com.velvevo.src.ISrcNode;

import eu.velvevo.wsp.repos.wsptype.WspType;

/**
 * Workspace maître partagé par les workspaces de même type (mode fSharedWspType du dépôt) : il ne porte pas de
 * contenu, seulement les espaces système et les types d'items de son type de workspace. Il n'a pas de définition ;
 * son code commence par '~'.
 */
public class WspHandlerMaster extends WspHandler {

  protected String fCode;

  public WspHandlerMaster(HRepositoryFs2 pRepos, String pCode, WspType pWspType) {
    // A master has no workspace definition, so null is passed and the code is kept in this class
    // instead.
    super(pRepos, null);
    fCode = pCode;
    fWspType = pWspType;
  }

  @Override
  public String getCode() {
    return fCode;
  }

  /**
   * Le contenu est celui du système de source du type, s'il en déclare un ; sinon aucun.
   */
  @Override
  public ISrcNode getContentRoot() throws Exception {
    if (fWspType.getContentRootSrcSystem() != null) {
      // The type's source system is bound to this master on every call, before its start node is
      // read.
      fWspType.getContentRootSrcSystem().setOwner(this);
      return fWspType.getContentRootSrcSystem().getStartSrcNode();
    }
    return null;
  }

  @Override
  public ISrcNode getFolderGeneration() throws Exception {
    return null;
  }

  /**
   * Le type d'un maître est fixé à sa création : le déchargement le garde.
   */
  @Override
  public synchronized int unload() {
    // The type is saved before the base unload and restored after it, so a master keeps its type
    // whatever that unload does to fWspType.
    WspType vWspType = fWspType;
    int vResult = super.unload();
    fWspType = vWspType;
    return vResult;
  }
}
