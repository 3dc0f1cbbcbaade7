package eu.velvevo.core.service;

import com.velvevo.m.co.univers.IWUnivers;

import eu.velvevo.core.dialog.IDialog;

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

  /**
   * Universe of the service, also for services of a contextual provider.
   */
  public IWUnivers getUniverse();

  /**
   * @return un nouveau dialogue de ce service.
   */
  public ISvcDialog newDialog();

  /**
   * @return un nouveau dialogue de ce service, dans le contexte du dialogue pDialogParent.
   */
  public default ISvcDialog newDialog(IDialog pDialogParent) {
    // The new dialog shares the parent's context. With a null parent, no context is set.
    ISvcDialog vDialog = newDialog();
    if (pDialogParent != null) vDialog.setContext(pDialogParent.getContext());
    return vDialog;
  }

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
