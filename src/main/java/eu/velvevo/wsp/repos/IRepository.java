package eu.velvevo.wsp.repos;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.univers.IWUnivers;

import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.repos.wsptype.WspType;
import eu.velvevo.wsp.res.IResMgr;

import java.io.InputStream;

/**
 * Repository d'ateliers d'un univers : charge les ateliers définis par son {@link IWspProvider} et donne accès à leurs sources.
 */
public interface IRepository {

  /**
   * The universe whose IRepositoryHandler service gives access to this repository.
   */
  public IWUnivers getUniverse();

  /** Fournisseur des définitions d'ateliers. */
  public IWspProvider getWspProvider();

  /**
   * L'atelier de code pWspCode.
   *
   * @param pForceToLoad Si false, retourne null si l'atelier n'est pas déjà chargé.
   */
  public IHWorkspace getWsp(String pWspCode, boolean pForceToLoad);

  /**
   * Le gestionnaire de l'atelier de code pWspCode (null si l'atelier n'existe pas).
   */
  public IWspHandler getWspHandler(String pWspCode, boolean pForceToLoad);

  /** Noeud d'atelier de srcId pSrcId (les ateliers le contenant sont chargés si nécessaire). */
  public IWspSrc getWspSrcBySrcId(String pSrcId) throws Exception;

  /** Observateur des mises à jour de l'atelier pWspCode. */
  public IWspWatcher createWspWatcher(String pWspCode) throws Exception;

  /** Lit un wspType (wspMeta). */
  public WspType parseWspType(InputStream pInput) throws Exception;

  public IResMgr getResMgr();

  /** Gestionnaire des packs, null si ce repository n'en gère pas. */
  public IPackMgr getPackMgr();

  /** Mode serveur (plusieurs clients distants) ou poste local. */
  public boolean isServerMode();

  public void addWspHandlerListener(IWspHandlerListener pListener);

  public void removeWspHandlerListener(IWspHandlerListener pListener);

  /** Répercute un évènement survenu hors des ateliers chargés. */
  public void dispatchExternalEvent(IWspExternalEvent pEvent);

  /** Identifiant de client à associer aux évènements émis par le thread courant (null pour aucun). */
  public void forceClientId(Integer pId);

  public void unloadRepository() throws Exception;
}
