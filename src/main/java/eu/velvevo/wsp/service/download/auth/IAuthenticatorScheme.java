package eu.velvevo.wsp.service.download.auth;

/**
 * Interface de schéma d'authentification pour direct (sans passer par l'url)
 */
public interface IAuthenticatorScheme extends IAuthScheme {
  /**
   * @return le login
   */
  public String getAccount();
  
  /**
   * @return le mot de passe
   */
  public String getPassword();
}
