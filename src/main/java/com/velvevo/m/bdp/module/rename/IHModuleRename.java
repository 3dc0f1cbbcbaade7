package com.velvevo.m.bdp.module.rename;

import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;

/**
 * Module de renommage d'un type d'item : réécrit les références d'un contenu selon un plan de renommage.
 */
public interface IHModuleRename extends IHModule {

  /**
   * @return true si le contenu de pSrcFrom peut être réécrit par ce module.
   */
  public boolean isStreamRenamable(ISrcNode pSrcFrom) throws Exception;

  /**
   * @return le contenu de pSrcFrom réécrit pour pSrcTarget selon le plan.
   */
  public IByteStream renameStream(IHRenamingPlan pRenamingPlan, ISrcNode pSrcFrom, ISrcNode pSrcTarget) throws Exception;

  /**
   * Enregistre pItemDst avec le contenu de pItemSrc réécrit selon le plan.
   */
  public IItem hRenameItem(IHRenamingPlan pRenamingPlan, IItemDef pItemSrc, IItemDef pItemDst, IUser pUser, int pClientId, IHTransaction pTransaction) throws Exception;

}
