package eu.velvevo.core.service;

import com.velvevo.m.co.univers.IWUnivers;

/**
 * Service d'un univers (ou d'un fournisseur de services contextuel, ex : un atelier) : il crée les
 * dialogues qui traitent les demandes qui lui sont adressées.
 * Cycle de vie : déclaration, initAndLinkServices() (une fois tous les services déclarés),
 * startService(), puis unloadService().
 */
public interface IService {

  /**
   * @return le code du service dans son univers ou son fournisseur.
   */
  public String getSvcCode();

  public IWUnivers getUniverse();

  /**
   * @return un nouveau dialogue de ce service.
   */
  public ISvcDialog newDialog();

  /**
   * Initialisation une fois tous les services déclarés : un service peut y retrouver les autres.
   */
  public void initAndLinkServices() throws Exception;

  /**
   * Démarrage, une fois tous les services initialisés et liés.
   */
  public void startService() throws Exception;

  /**
   * Libère les ressources du service (univers déchargé).
   */
  public void unloadService() throws Exception;
}
