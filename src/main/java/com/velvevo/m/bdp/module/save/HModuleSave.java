package com.velvevo.m.bdp.module.save;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.genitem.IHModuleGenItem;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect;
import com.velvevo.src.helpers.walkers.SrcIteratorNode;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDataKeys;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.impl.Item;
import eu.velvevo.wsp.item.impl.ItemProblem;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Module de sauvegarde d'un item.
 * 
 */
public class HModuleSave extends HModule implements IHModuleSave {
  
  /**
   * Classe contenant les informations sur les modules de génération d'item associé à ce module save.
   */
  public static class GenItem {
    /**
     * Equality rests on fCdModule alone, and a null code equals nothing. xAddModuleGenItem relies
     * on this through contains() to skip duplicate codes.
     */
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
   * Liste des modules de génération d'item utilises lors de la sauvegarde.
   */
  protected List<GenItem> fGenItemList = null;
  
  /**
   * True si le stream de l'item est inconnu du type d'item associé à ce module.
   */
  protected boolean fIsUnkownStream;
  
  public HModuleSave(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule);
  }
  
  public IItemType.IItemTypeInternal getItemType(){
    return (IItemType.IItemTypeInternal) fType; 
  }
  
  /**
   * Sauvegarde des valeurs de l'item.<br/>
   * Crée un nouvel item ; ouvre et valide sa propre transaction si pTrans est null.
   * @param pUriRes : uri de la resource 
   */
  @Override
  public IItem hSaveItem(IItemDef pPreviousItemDef, String pUriRes, HStreamHandler pStreamHandler, int pClientId, IHTransaction pTrans) throws Exception {
    Item vResult=null;
    IHWorkspace vWsp = pPreviousItemDef.getWorkspace();
    // The new item reuses the URI, id and source node of the previous definition.
    vResult = (Item) vWsp.createItem(getItemType(), pPreviousItemDef.getSrcUri(), pPreviousItemDef.getSrcId());
    vResult.setSrcNode(pPreviousItemDef.getSrcNode());
    // For an unknown stream, content paths are resolved before the gen-item modules fill the item.
    if (fIsUnkownStream) {
      // On essaye d'associer les contenus si la resource principale n'a pas été trouvée (extension de la resource principale inconnue)
      WspSrcUtil.tryResolvePathsOnUknownStream(vResult, pUriRes, pStreamHandler);
    } 
    xFillItem(vResult, pPreviousItemDef, pUriRes, false, pStreamHandler);
    // A transaction is opened only when none is passed. Commit and rollback happen only for that
    // one, and a caller's transaction is left to the caller.
    IHTransaction vTrans = pTrans==null ? vWsp.hTransactionOpen() : pTrans;
    try {
      // Content is written before the item is saved, from the handler's last input stream, or null
      // when there is no handler.
      vWsp.hGetContentAccess().hWrite(vResult, pUriRes, pStreamHandler!=null ? pStreamHandler.hGetLastInputStream() : null, vTrans);
      vWsp.hSaveItem(vResult, vTrans, pClientId);
      if (pTrans==null) vWsp.hTransactionCommit(vTrans);
    } catch (Exception e) {
      if (pTrans==null) vWsp.hTransactionRollback(vTrans);
      throw e;
    } catch (Throwable e) {
      if (pTrans==null) vWsp.hTransactionRollback(vTrans);
      throw LogMgr.newException(LogMgr.getMessage(e));
    }
    return vResult;
  }
  
  @Override
  public boolean isUnknownStream(IItemDef pItem, String pSrcUri) {
    return fIsUnkownStream;
  }
  
  /**
   * Crée un item rempli à partir du stream, sans le sauvegarder.
   */
  @Override
  public IItem hFillItem(IItemDef pPreviousItemDef, String pUriRes, HStreamHandler pStreamHandler) throws Exception {
    Item vResult=null;
    IHWorkspace vWsp = pPreviousItemDef.getWorkspace();
    vResult = (Item) vWsp.createItem(getItemType(), pPreviousItemDef.getSrcUri(), pPreviousItemDef.getSrcId());
    vResult.setSrcNode(pPreviousItemDef.getSrcNode());
    xFillItem(vResult, pPreviousItemDef, pUriRes, false,  pStreamHandler);
    return vResult;
  }
  
  /**
   * Execute l'action de remplissage de l'item
   * @param pUriRes : uri de la resource
   * @throws Exception
   */
  public void xFillItem(IItem pItem, IItemDef pPreviousItemDef, String pUriRes, boolean pIsRemoveRes, HStreamHandler pStreamHandler) throws Exception{
    // Modules run in registration order. fModule is set only by wLinkModules, so entries that were
    // not linked are skipped.
    if (fGenItemList != null) {
      for (int i=0; i<fGenItemList.size(); i++) {
        IHModuleGenItem vModule = fGenItemList.get(i).fModule;
        // Module absent (optionnel ou non lié) : ignoré
        if (vModule != null) {
          xCallGenItemModule(pItem, vModule, pUriRes, pStreamHandler);
        }
      }
    }
  }
  
  /**
   * Sauver les liens contenus dans la description (ressource structurée) de l'item, s'il y en a.
   * 
   * @param pForceReset Provoque un éventuelle écriture de DATAKEY_ITEMOBJECT = null sur l'ensemble des partie de l'item.
   * Il devient possible (post save vide) de cibler les liens restants vers l'item et donc de les supprimer.
   */
  @Override
  public void saveLinks(IItem pItem, boolean pForceReset) throws Exception {
    if(pForceReset) {
      // With pForceReset every sub node first gets DATAKEY_ITEMOBJECT set to null. The root sub
      // node gets the item afterwards, so the reset loop cannot overwrite that value.
      SrcIteratorNode<? extends ISrcNode> vIt = new SrcIteratorNode<ISrcNode>(pItem.getSrcNode().getSubSrcNode());
      while(vIt.nextNode() != null){
        IFieldsUpdaterAspect vFieldsUpdater = vIt.getCurrentNode().getAspect(IFieldsUpdaterAspect.TYPE);
        if (vFieldsUpdater != null) vFieldsUpdater.updateField(IItemDataKeys.DATAKEY_ITEMOBJECT, null);
      }
    }
    IFieldsUpdaterAspect vFieldsUpdater = pItem.getSrcNode().getSubSrcNode().getAspect(IFieldsUpdaterAspect.TYPE);
    if (vFieldsUpdater != null) vFieldsUpdater.updateField(IItemDataKeys.DATAKEY_ITEMOBJECT, pItem);
  }
  
	/**
	 * Appelle le module de remplissage de l'item selon le type de contenu
	 * passé en parametre du module.
	 * 
	 * @param pModule : module chargé du remplissage
	 * @param pUriRes : uri de la resource du contenu
   * @throws Exception
	 */
	protected void xCallGenItemModule(IItem pItem, IHModuleGenItem pModule, String pUriRes, HStreamHandler pStreamHandler) throws Exception {
	  // Parameter type 2 means the module takes a DOM. Any other value means it takes the raw byte
	  // stream.
	  if(pModule.hGetParametersType() == 2 ){
      // Le module niveau item est en xml
      if (pStreamHandler == null) {
        // Each problem code is added only once, so filling the same item again does not duplicate
        // it.
        if (pItem.getContentProblemByCode("system.nocontent") == null) {
          pItem.addContentError("system.nocontent", (pUriRes != null && pUriRes.length() != 0) ? ("La ressource '" + pUriRes + "' est vide.") : "Cette ressource XML est vide.", null);
        }
        return;
      }
      Document vDom = pStreamHandler.getDom(pItem.getSrcUri());
      // A null DOM adds an error only when the XML load actually failed. In both cases the module
      // is not called.
      if (vDom == null) {
        if (pStreamHandler.isLoadXmlFailed() && pItem.getContentProblemByCode("system.xmlnotwellformed") == null) {
          // Si ce problème n'est pas déjà présent sur l'item, on met une erreur sur le file
          pItem.addContentError("system.xmlnotwellformed", (pUriRes != null && pUriRes.length() != 0) ? ("La ressource '" + pUriRes + "' n'est pas du XML bien formé.") : "Cette ressource n'est pas du XML bien formé.", null);
        }
      } else {
        pModule.hFillItem(pItem, vDom);
      }
    }else{
      // Le module de niveau item est en binaire
      if (pStreamHandler != null) {
        pModule.hFillItem(pItem, pStreamHandler.hGetCachedInputStream());
      } else {
        // A binary module is still called when there is no content, with a null stream.
        pModule.hFillItem(pItem, (InputStream)null);
      }
    }
	}

	 /**
   * Valider l'item, les problèmes seront enregistrés sur les ressources
   * 
   * @param pPreviousItemDef : l'item précédent
   * @param pStreamHandler : handler du stream de la resource principale
   * @throws Exception
   */
  @Override
  public IItem hValidateItem(IItemDef pPreviousItemDef, HStreamHandler pStreamHandler, int pClientId, IHTransaction pTransaction) throws Exception { 
    // Validation writes no content and commits nothing. The item is saved inside the caller's
    // transaction, which may be null.
    IHWorkspace vWsp = pPreviousItemDef.getWorkspace();
    Item vResult = (Item) vWsp.createItem(getItemType(), pPreviousItemDef.getSrcUri(), pPreviousItemDef.getSrcId());
    vResult.setSrcNode(pPreviousItemDef.getSrcNode());
    xFillItem(vResult, pPreviousItemDef, null, false, pStreamHandler);
    vWsp.hSaveItem(vResult, pTransaction, pClientId);
    return vResult;
  }
  
  /**
   * Ajout d'un module de génération item au module sauvegarde.
   * @param pCodeModule : code du module
   * @param pOptional : indique si le module est optionnel pour le module sauvegarde (ajout d'un problem dans le cas contraire)
   */
  public void xAddModuleGenItem(String pCodeModule, boolean pOptional) {
    if (fGenItemList == null) {
      // The list is created on the first add. A code already present is ignored, and its optional
      // flag is not updated.
      fGenItemList = new ArrayList<GenItem>(3);
    }
    GenItem vNewGenItem = new GenItem();
    vNewGenItem.fCdModule = pCodeModule;
    vNewGenItem.fOptional = pOptional;
    if (!fGenItemList.contains(vNewGenItem)) {
      fGenItemList.add(vNewGenItem);
    }
  }
  
  /**
   * Suppression du module de génération item du module sauvegarde.
   * @param pCodeModule
   */
  public void xRemoveModuleGenItem(String pCodeModule) {
    if (fGenItemList != null) {
      for (int i=0; i<fGenItemList.size(); i++) {
        // Only the first entry with this code is removed.
        if (fGenItemList.get(i).fCdModule.equals(pCodeModule)) {
          fGenItemList.remove(i);
          return;
        }
      }
    }
  }

  /**
   * Gestion des streams inconnus ou non par le type associé à ce module.
   * @param pIsUnkownStream
   */
  public void setIsUnkownStream(boolean pIsUnkownStream) {
    fIsUnkownStream = pIsUnkownStream;
  }
  
  @Override
  public void wLinkModules() {
    // Liaison entre le module de sauvegarde et les modules de génération d'item.
    if (fGenItemList != null) {
      for (int i=0; i<fGenItemList.size(); i++) {
        GenItem vGenItem = fGenItemList.get(i);
        try {
          // Entries with a null code are never linked.
          if (vGenItem.fCdModule != null) {
            IHModule vModule = fType.getModule(vGenItem.fCdModule);
            // A missing module is reported only when it is not optional. A module of the wrong
            // type is always reported. In both cases fModule stays null.
            if (vModule == null) {
              if (!vGenItem.fOptional) {// On ajoute une erreur si le module indiquée est manquant et doit être présent.
                fType.addCompilProblem(new ItemProblem("Error", "system.modulesave.missingmodule", "Le module de code '" + vGenItem.fCdModule + "' utilisé dans le module '" + hGetCodeModule() + "' n'existe pas.", null));
              }
            } else if (!(vModule instanceof IHModuleGenItem)) {
              fType.addCompilProblem(new ItemProblem("Error", "system.modulesave.wrongmoduletype", "Le module de code '" + vGenItem.fCdModule + "' utilisé dans le module '" + hGetCodeModule() + "' n'est pas du bon type (génération d'item).", null));
            } else {
              vGenItem.fModule = (IHModuleGenItem) vModule;
            }
          }
        } catch (Exception e) {
          // An exception during lookup is reported as a missing module, even for an optional
          // entry.
          fType.addCompilProblem(new ItemProblem("Error", "system.modulesave.missingmodule", "Le module de code '" + vGenItem.fCdModule + "' utilisé dans le module '" + hGetCodeModule() + "' n'existe pas.", null));
        }
      }
    }
  }
}
