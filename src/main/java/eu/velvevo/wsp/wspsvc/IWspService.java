package eu.velvevo.wsp.wspsvc;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.core.service.IService;

/**
 * Service d'un atelier, déclaré par son type d'atelier (ou un item de services) et instancié pour chaque atelier chargé.
 */
public interface IWspService extends IService {

  /**
   * Cycle de vie du service, réservé à l'atelier.
   */
  public interface IWspServiceInternal extends IWspService {

    /**
     * Instance de ce service (déclaré par le type d'atelier) pour l'atelier pWsp.
     *
     * @param pAnchor Ancre des services (préfixe de leurs urls).
     */
    public IWspServiceInternal cloneAndInitService(String pAnchor, IHWorkspace pWsp);

    /**
     * Surcharge pExisting, service de même code déjà déclaré pour l'atelier.
     *
     * @return le service à retenir (pExisting s'il n'est pas surchargé).
     */
    public IWspServiceInternal overrideService(IWspServiceInternal pExisting);

    /** Appelé une fois tous les services de l'atelier instanciés, avant {@link #startService()}. */
    public void initAndLinkServices() throws Exception;

    /**
     * Runs after every service of the workspace has been linked through initAndLinkServices.
     */
    public void startService() throws Exception;

    /**
     * Last lifecycle call on the instance; the base class implements it as a no-op.
     */
    public void unloadService() throws Exception;
  }
}
