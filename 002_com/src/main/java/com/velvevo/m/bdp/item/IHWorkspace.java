package com.velvevo.m.bdp.item;

import com.velvevo.m.bdp.facet.IFacetCache;
import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.m.co.univers.IServiceProvider;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;

import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.core.agt.IAgtProvider;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.item.impl.ItemDef;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.wspsvc.IWspService;

import java.util.Iterator;
import java.util.List;

/**
 * L'interface d'un Workspace.
 */
public interface IHWorkspace extends IServiceProvider{
  
  /**
   * La méthode {@link #createItem(IItemType, String)} sert à ajouter un item au système
   */
  public IItem createItem(IItemType pItemType, String pNewIdItem) throws Exception;

  /**
   * La méthode {@link #findNodeByUri(String)} sert à retrouver un noeud par son uri
   */
  public IWspSrc findNodeByUri(String pUri);

  /**
   * Retourne le code identifiant le workspace
   */
  public String hGetCodeWorkspace();

  /**
   * Crée un réseau de requêtes sur les items
   */
  public IHReqItNet hCreateReqItemNet(Class pReqItNetClass) throws Exception;

  /**
   * Retourne la description du workspace
   */
  public String hGetDescriptionWorkspace() throws Exception;

  /**
   * Retourne le répertoire contenant toutes les générations
   */
  public ISrcNode hGetFolderGeneration();

  /**
   * Retourne le répertoire contenant toutes les source
   */
  public ISrcNode hGetFolderSource();

  /**
   * Retourne l'item correspondant à une uri dans la transaction spécifiée
   * @param pTransaction la transaction, null pour ne travailler qu'en mémoire.
   */
  public IItem hGetItem(String pUri, IHTransaction pTransaction) throws Exception;

  /**
   * Retourne l'objet {@link ItemDef} correspondant à une uri dans la transaction spécifiée
   * @param pTransaction la transaction, null pour ne travailler qu'en mémoire.
   */
  public ItemDef hGetItemDef(String pUri, IHTransaction pTransaction) throws Exception;

  /**
   * Retourne l'objet {@link ItemDef} correspondant à une uri dans la transaction spécifiée
   * @param pTransaction la transaction, null pour ne travailler qu'en mémoire.
   */
  public ItemDef hGetItemDef(String pUri, String pAttsDefName, IHTransaction pTransaction) throws Exception;

  /**
   * Retourne l'objet correspondant à une uri sur une version
   */
  public HItemDefVersNet hGetItemDefVersNet(String pUri, IHReqItNet[] pReqItNets, int pVersion, IHTransaction pTransaction) throws Exception;

  /**
   * Retourne la définition de type d'un item
   */
  public IItemType hGetItemType(String pTypeName);

  /**
   * Retourne la liste des {@link IItemType} connues.
   */
  public Iterator hGetItemTypes() throws Exception;

  /**
   * Retourne l'interface d'accès au contenu des item (référence ou bloc de donnée)
   */
  public IHContentAccess hGetContentAccess() throws Exception;

  /**
   * Retourne le repository du contenu des item (référence ou bloc de donnée)
   */
  public IRepository hGetRepository();

  /**
   * Retourne le titre du workspace
   */
  public String hGetTitleWorkspace() throws Exception;

  /**
   * Sauvegarde l'item dans le système
   * @param pTransaction la transaction, null pour ne travailler qu'en mémoire.
   */
  public void hSaveItem(IItem pItem, IHTransaction pTransaction, int pModeWr) throws Exception;

  /**
   * Ouvre une transaction
   */
  public IHTransaction hTransactionOpen() throws Exception;

  /**
   * Valide une transaction
   */
  public void hTransactionCommit(IHTransaction pTransaction) throws Exception;

  /**
   * Annule une transaction
   */
  public void hTransactionRollback(IHTransaction pTransaction) throws Exception;

  /**
   * Retourne la définition du workspace
   */
  public IWspDefinition getWspDefinition();

  /**
   * Lance le nettoyage (GC) du workspace
   */
  public void executeGC();

  /**
   * Recharge l'item stocké sous l'uri transmise
   */
  public void refreshUri(String pUri) throws Exception;

  /**
   * Lance l'application d'un plan de renommage sur un item
   */
  public IByteStream applyRenamingPlanOnStream(IHRenamingPlan pPlan, ISrcNode pInput) throws Exception;

  /**
   * Enregistre un listeners sur les modifications des item.
   */
  public void addItemUpdatesListener(IHItemUpdatesListener pListener);

  /**
   * Enregistre un listeners sur les modifications d'un item.
   */
  public void addItemUpdatesListener(String pUri, IHItemUpdatesListener pListener);

  /**
   * Supprime un listeners sur les modifications des item.
   */
  public void removeItemUpdatesListener(IHItemUpdatesListener pListener);

  /**
   * Supprime un listeners sur les modifications d'un item.
   */
  public void removeItemUpdatesListener(String pUri, IHItemUpdatesListener pListener);

  /**
   * Retourne un dossier de données privées du workspace
   */
  public ISrcServer getPrivateDataFolder(String pDataFolderName) throws Exception;
  
  /**
   * Returns the facet cache for one node, optional sub-item id and transform parameters. In
   * FacetCache, a false result from isUpToDate must be followed by saveCache or cancelCache.
   */
  public IFacetCache getFacetCache(IWspSrc pNode, String pIdSubItem, HTransformParams pParams) throws Exception;

  /**
   * Retourne le workspace maître
   */
  public IHWorkspace getWspMaster();
  
  /**
   * Returns the provider of agents for this workspace.
   */
  public IAgtProvider getAgtProvider();

  /**
   * Returns the workspace service registered under the given code.
   */
  public IWspService getService(String pCodeService);


  /**
   * Returns the extension points available to this workspace.
   */
  public ExtPoints getExtPoints();

  /**
   * Returns the permission manager used to check access in this workspace.
   */
  public PermissionMgr getPermissionMgr();
  
  /**
   * Internal view of a workspace that also keeps hooks grouped under an arbitrary key object.
   */
  public static interface IWorkspaceInternal extends IHWorkspace {
    /**
     * Adds pHook under pKey. The key is any object chosen by the caller.
     */
    public void registerHook(Object pKey, Object pHook);
    /**
     * Returns the hooks registered under pKey.
     */
    public List<Object> getHooks(Object pKey);
  }
}
