package com.velvevo.m.bdp.item;

import com.velvevo.m.bdp.facet.IFacetCache;
import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.m.co.univers.IServiceProvider;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectable;

import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.ScSecurityError;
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
 * Being an IServiceProvider, a workspace can be passed wherever services are looked up; getService
 * here resolves workspace services by id.
 */
public interface IHWorkspace extends IServiceProvider {

  public IWspDefinition getWspDefinition();

  // Accès aux noeuds physiques sources
  public ISrcNode hGetFolderSource();

  // Accès aux noeuds physiques de génération
  public ISrcNode hGetFolderGeneration();

  // Accès à l'item identifié par son uri (null s'il n'existe pas)
  public IItem hGetItem(String uri) throws Exception;

  /**
   * L'item et ses liens retenus par la requête pReqItNet (obtenue par hCreateReqItemNet).
   */
  public HItemDefVersNet hGetItemDefVersNet(String uri, IHReqItNet reqItNet) throws Exception;

  /**
   * Le réseau des items atteints depuis uri en appliquant les requêtes, jusqu'à la profondeur depth (0 : sans limite).
   */
  public List<HItemDefVersNet> hGetItemDefVersNetList(String uri, IHReqItNet[] requests, int depth) throws Exception;

  // Retourne le ItemDef de la dernière version résolue de l'item
  public ItemDef hGetItemDef(String uri) throws Exception;

  public IHContentAccess hGetContentAccess() throws Exception;

  public IHReqItNet hCreateReqItemNet(Class additionalReqItNet) throws Exception;

  public IRepository hGetRepository();

  // Transactions ----------------------------------------------------------------
  public IHTransaction hTransactionOpen() throws Exception;

  /**
   * Takes a transaction obtained from hTransactionOpen.
   */
  public void hTransactionRollback(IHTransaction tr) throws Exception;

  /**
   * Takes a transaction obtained from hTransactionOpen.
   */
  public void hTransactionCommit(IHTransaction tr) throws Exception;

  public String hGetCodeWorkspace();

  public String hGetTitleWorkspace() throws Exception;

  public String hGetDescriptionWorkspace() throws Exception;

  public IItemType hGetItemType(String codeObjectType);

  public Iterator hGetItemTypes() throws Exception;

  /**
   * Ajoute un nouvel objet, positionne son contexte, stocke son arbre
   */
  public IItem createItem(IItemType itemType, String uri, String srcId) throws Exception;

  /**
   * Applique le plan de renommage sur le flux venu du noeud et le retourne sous forme d'un IByteStream.
   *
   * @param plan
   *          : Le plan de renommage
   * @param src
   *          : La ressource balayée (fichier XML auquel on veut appliquer le plan)
   * @return Un stream construit à partir de la source avec le plan de renommage appliqué
   * @throws Exception
   */
  public IByteStream applyRenamingPlanOnStream(IHRenamingPlan plan, ISrcNode src) throws Exception;

  /**
   * Retourne un dossier dans l'espace de données persistantes.
   * 
   * @param serviceName
   *          Le nom du service propriétaire de ce dossier
   * @throws Exception
   */
  public ISrcServer getPrivateDataFolder(String serviceName) throws Exception;

  /**
   * Déclenche le Garbage Collector sur les ressources du workspace.
   *
   * @return Le nombre de ressources modifiées
   */
  public int executeGC();

  public IWspSrc findNodeByUri(String uri);

  public IFacetCache getFacetCache(IWspSrc inItemSrc, String facetName, HTransformParams params) throws Exception;

  public void refreshUri(String uri) throws Exception;

  public void hSaveItem(IItem item, IHTransaction wspTrans, int mode) throws Exception;

  // .................... onItemUpdatesListener
  // ...............................................
  public void addItemUpdatesListener(IItemUpdatesListener listener);

  /**
   * This overload scopes the listener to one item or repertory id; the overload without an id
   * takes no such scope.
   */
  public void addItemUpdatesListener(String idItemOrRepertoryId, IItemUpdatesListener listener);

  public void removeItemUpdatesListener(IItemUpdatesListener listener);

  /**
   * Counterpart of the id-scoped addItemUpdatesListener, taking the same id argument.
   */
  public void removeItemUpdatesListener(String idItemOrRepertoryId, IItemUpdatesListener listener);

  public IHWorkspace getWspMaster();

  public IAgtProvider getAgtProvider();

  public IWspService getService(String svcId);

  // Interface "interne" à la lib
  public static interface IWorkspaceInternal extends IHWorkspace {
    /**
     * Keys and hooks are typed as Object, so callers agree on the key instances they pass to
     * getHooks.
     */
    void registerHook(Object key, Object hook);
    /**
     * Returns a List for a key, so one key can hold several hooks registered through registerHook.
     */
    List<Object> getHooks(Object key);
  }

  public  ExtPoints getExtPoints();
  public PermissionMgr getPermissionMgr();

  /**
   * Contrôle la permission pPerm de l'utilisateur courant sur le noeud pSrc (null : le workspace lui-même).
   */
  public void checkPermission(IPermission pPerm, ISrcAspectable pSrc) throws ScSecurityError;

  public Boolean hasPermission(IPermission pPerm, ISrcAspectable pSrc);
  
}
