package eu.velvevo.userodb.authmethod;

import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.userodb.UserOdb;
import eu.velvevo.userodb.struct.lib.ValueUser;

/**
 * Classe de base pour la programmation de nouvelles {@link IAuthMethod méthodes d'authentification}.
 *
 */
public abstract class AuthMethodBase implements IAuthMethod {

  /**
   * {@link #getAuthCode() Code} attribué à la méthode d'authentification.
   */
  protected String fCode;

  /**
   * Gestionnaire d'utilisateur associé.
   */
  protected IUserMgr fUserMgr;

  /**
   * {@inheritDoc}
   * Par défaut, ne répond à aucun interface (retourne toujours <code>null</code>).
   */
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // Subclasses override this to expose extra interfaces; the base adapts to none.
    return null;
  }

  /**
   * {@inheritDoc}
   * Retourne le {@link #fCode} affecté.
   */
  @Override
  public String getAuthCode() {
    // Stays null until setCode has been called.
    return fCode;
  }

  /**
   * {@inheritDoc}
   * Stocke le {@link #fUserMgr gestionnaire d'utilisateur en charge de l'authentification}.
   */
  @Override
  public void init(IUserMgr pUserMgr) {
    fUserMgr = pUserMgr;
  }

  /**
   * Affecte le {@link #getAuthCode() code} de la méthode d'authentification
   * @param pCode Code à affecter ; <code>null</code> donne le code par défaut.
   */
  public void setCode(String pCode) {
    // A null code maps to DEFAULT_CODE, so after setCode the code is never null.
    fCode = pCode != null ? pCode : IAuthMethod.DEFAULT_CODE;
  }

  /**
   * Retourne <code>null</code> (aucune propriété implémentée).
   */
  @Override
  public Object getProperty(String pKey, UserOdb pUserOdb, ValueUser pValueUser) {
    return null;
  }
}
