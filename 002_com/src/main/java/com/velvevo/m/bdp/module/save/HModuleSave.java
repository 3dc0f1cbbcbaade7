/*
 * Builds a workspace item for a resource by running an ordered list of generator modules over the
 * resource content, and can persist the result. The loader adds or removes generator entries by
 * module code. wLinkModules then resolves each code to an IHModuleGenItem on the object type and
 * reports missing or mistyped modules as compile problems. Only entries that linked are run when
 * filling. hFillItem only fills a fresh item, hValidateItem also saves it in the given
 * transaction, and hSaveItem also writes the content, opening and closing its own transaction when
 * none is passed. Content reaches the generators through an HStreamHandler, either as a parsed DOM
 * or as a rewindable stream.
 */
package com.velvevo.m.bdp.module.save;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.genitem.IHModuleGenItem;
import com.velvevo.m.bdp.transaction.IHTransaction;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.impl.Item;
import eu.velvevo.wsp.item.impl.ItemProblem;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public class HModuleSave extends HModule implements IHModuleSave {

  /**
   * One generator entry: the module code, whether a missing module is tolerated, and the module
   * itself, which stays null until wLinkModules links it. Equality compares the code only, so
   * xAddModuleGenItem can skip duplicates. An entry with a null code equals nothing, so it is
   * never treated as a duplicate.
   */
  public static class GenItem {
    public String fCdModule = null;
    public boolean fOptional = false;
    public IHModuleGenItem fModule = null;

    @Override
    public boolean equals(Object pObj) {
      if (fCdModule != null && pObj instanceof GenItem) {
        if (((GenItem) pObj).fCdModule == null) return false;
        return ((GenItem) pObj).fCdModule.equals(fCdModule);
      }
      return false;
    }
  }

  /**
   * Null until the first add. xFillItem runs the generators in the order they were added.
   */
  protected List<GenItem> fGenItemList = null;
  /**
   * Set by the loader. When true, hSaveItem resolves paths on the new item before filling it, and
   * isUnknownStream returns this value.
   */
  protected boolean fIsUnkownStream = false;

  public HModuleSave(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule);
  }

  public IItemType.IItemTypeInternal getItemType() {
    return (IItemType.IItemTypeInternal) fType;
  }

  @Override
  public IItem hSaveItem(IItemDef pPreviousItemDef, String pUriRes, HStreamHandler pStreamHandler, int pClientId, IHTransaction pTrans) throws Exception {
    IHWorkspace vWsp = pPreviousItemDef.getWorkspace();
    // The new item takes the previous definition's URI and source node, so it replaces that entry
    // rather than creating another one.
    Item vResult = (Item) vWsp.createItem(getItemType(), pPreviousItemDef.getUri());
    vResult.fSrcNode = pPreviousItemDef.getSrcNode();
    if (fIsUnkownStream) {
      WspSrcUtil.tryResolvePathsOnUknownStream(vResult, pUriRes, pStreamHandler);
    }
    // Filling happens before any transaction is opened, so an exception from a generator leaves
    // nothing to roll back.
    xFillItem(vResult, pPreviousItemDef, pUriRes, false, pStreamHandler);
    // A transaction is opened here only when the caller passed none. Commit and rollback test the
    // same condition, so a transaction the caller supplied is left for the caller to finish.
    IHTransaction vTrans = pTrans != null ? pTrans : vWsp.hTransactionOpen();
    try {
      // The content is written before the item record is saved. With a handler, the stream written
      // is the last input stream, which replays any bytes already cached by the generators. With
      // no handler, null is written.
      vWsp.hGetContentAccess().hWrite(vResult, pUriRes, (pStreamHandler != null ? pStreamHandler.hGetLastInputStream() : null), vTrans);
      vWsp.hSaveItem(vResult, vTrans, pClientId);
      if (pTrans == null) {
        vWsp.hTransactionCommit(vTrans);
      }
    } catch (Exception e) {
      if (pTrans == null) {
        vWsp.hTransactionRollback(vTrans);
      }
      throw e;
    } catch (Throwable e) {
      if (pTrans == null) {
        vWsp.hTransactionRollback(vTrans);
      }
      throw LogMgr.newException(LogMgr.getMessage(e));
    }

    return vResult;
  }

  @Override
  public boolean isUnknownStream(IItemDef pItem, String pSrcUri) {
    // Returns the configured flag whatever item or source URI is passed.
    return fIsUnkownStream;
  }

  @Override
  public IItem hFillItem(IItemDef pPreviousItemDef, String pUriRes, HStreamHandler pStreamHandler) throws Exception {
    // Follows the same steps as hSaveItem, but resolves no paths, writes no content and saves
    // nothing.
    Item vResult = (Item) pPreviousItemDef.getWorkspace().createItem(getItemType(), pPreviousItemDef.getUri());
    vResult.fSrcNode = pPreviousItemDef.getSrcNode();
    xFillItem(vResult, pPreviousItemDef, pUriRes, false, pStreamHandler);
    return vResult;
  }

  /**
   * Each generator fills the same item in turn. With no list, the item is returned with nothing
   * filled in.
   */
  public void xFillItem(IItem pItem, IItemDef pPreviousItemDef, String pUriRes, boolean pIsRemoveRes, HStreamHandler pStreamHandler) throws Exception {
    if (fGenItemList != null) {
      for (int i = 0; i < fGenItemList.size(); i++) {
        IHModuleGenItem vModule = fGenItemList.get(i).fModule;
        if (vModule != null) xCallGenItemModule(pItem, vModule, pUriRes, pStreamHandler);
      }
    }
  }

  protected void xCallGenItemModule(IItem pItem, IHModuleGenItem pModule, String pUriRes, HStreamHandler pStreamHandler) throws Exception {
    // Parameters type 2: the module expects a DOM of the content.
    if (pModule.hGetParametersType() == 2) {
      // A DOM generator is not called when there is no handler. Instead, "system.nocontent" is
      // added, and only if the item lacks it, so several DOM generators yield a single error. A
      // null or empty URI selects the generic message.
      if (pStreamHandler == null) {
        if (pItem.getContentProblemByCode("system.nocontent") == null) {
          pItem.addContentError("system.nocontent", (pUriRes == null || pUriRes.length() == 0 ? "Cette ressource XML est vide." : "La ressource '" + pUriRes + "' est vide."), null);
        }
        return;
      }
      // The handler parses and caches the DOM once, so every DOM generator shares one parse.
      Document vDom = pStreamHandler.getDom(pItem.getUri());
      if (vDom == null) {
        // A null DOM records "system.xmlnotwellformed" only when the handler reports a parse
        // failure, and only once per item.
        if (pStreamHandler.isLoadXmlFailed() && pItem.getContentProblemByCode("system.xmlnotwellformed") == null) {
          pItem.addContentError("system.xmlnotwellformed", (pUriRes == null || pUriRes.length() == 0 ? "Cette ressource n'est pas du XML bien formé." : "La ressource '" + pUriRes + "' n'est pas du XML bien formé."), null);
        }
      } else {
        pModule.hFillItem(pItem, vDom);
      }
    } else {
      // Each stream generator gets the cached stream rewound to its start. With no handler, it is
      // called with a null stream.
      if (pStreamHandler != null) {
        pModule.hFillItem(pItem, pStreamHandler.hGetCachedInputStream());
      } else {
        pModule.hFillItem(pItem, (InputStream) null);
      }
    }
  }

  @Override
  public IItem hValidateItem(IItemDef pPreviousItemDef, HStreamHandler pStreamHandler, int pClientId, IHTransaction pTransaction) throws Exception {
    IHWorkspace vWsp = pPreviousItemDef.getWorkspace();
    Item vResult = (Item) vWsp.createItem(getItemType(), pPreviousItemDef.getUri());
    vResult.fSrcNode = pPreviousItemDef.getSrcNode();
    // No resource URI is passed here, so any no-content or not-well-formed error uses the generic
    // message. The item is saved in the given transaction, with no content write and no commit.
    xFillItem(vResult, pPreviousItemDef, null, false, pStreamHandler);
    vWsp.hSaveItem(vResult, pTransaction, pClientId);

    return vResult;
  }

  public void xAddModuleGenItem(String pCodeModule, boolean pOptional) {
    if (fGenItemList == null) fGenItemList = new ArrayList<GenItem>(3);
    GenItem vNewGenItem = new GenItem();
    vNewGenItem.fCdModule = pCodeModule;
    vNewGenItem.fOptional = pOptional;
    // If an entry with the same code already exists, the new one is dropped, so the optional flag
    // given first is kept.
    if (!fGenItemList.contains(vNewGenItem)) {
      fGenItemList.add(vNewGenItem);
    }
  }

  /**
   * Removes the first entry whose code matches. Does nothing if there is no list or no match.
   */
  public void xRemoveModuleGenItem(String pCodeModule) {
    if (fGenItemList != null) {
      for (int i = 0; i < fGenItemList.size(); i++) {
        if (fGenItemList.get(i).fCdModule.equals(pCodeModule)) {
          fGenItemList.remove(i);
          return;
        }
      }
    }
  }

  public void setIsUnkownStream(boolean pIsUnkownStream) {
    fIsUnkownStream = pIsUnkownStream;
  }

  @Override
  public void wLinkModules() {
    if (fGenItemList != null) {
      for (int i = 0; i < fGenItemList.size(); i++) {
        GenItem vGenItem = fGenItemList.get(i);
        try {
          if (vGenItem.fCdModule != null) {
            IHModule vModule = fType.getModule(vGenItem.fCdModule);
            if (vModule == null) {
              // A missing module is an error only when the entry is not optional. An optional
              // missing module stays unlinked and xFillItem skips it.
              if (!vGenItem.fOptional)
                fType.addCompilProblem(new ItemProblem("Error", "system.modulesave.missingmodule",
                    "Le module de code '" + vGenItem.fCdModule + "' utilisé dans le module '" + hGetCodeModule() + "' n'existe pas.", null));
            } else if (!(vModule instanceof IHModuleGenItem)) {
              fType.addCompilProblem(new ItemProblem("Error", "system.modulesave.wrongmoduletype",
                  "Le module de code '" + vGenItem.fCdModule + "' utilisé dans le module '" + hGetCodeModule() + "' n'est pas du bon type (génération d'item).", null));
            } else {
              vGenItem.fModule = (IHModuleGenItem) vModule;
            }
          }
        } catch (Exception e) {
          // Any exception during the lookup is reported as a missing module, even for an optional
          // entry.
          fType.addCompilProblem(
              new ItemProblem("Error", "system.modulesave.missingmodule", "Le module de code '" + vGenItem.fCdModule + "' utilisé dans le module '" + hGetCodeModule() + "' n'existe pas.", null));
        }
      }
    }
  }
}
