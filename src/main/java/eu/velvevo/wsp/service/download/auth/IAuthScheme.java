package eu.velvevo.wsp.service.download.auth;

import java.net.URL;
import java.net.URLConnection;

/**
 * Interface de schéma d'authentification
 */
public interface IAuthScheme {
  /**
   * Ajout dans la connexion les éléments d'authentification
   * Exemple d'utilisation pour le ftp : URLConnection.openConnection(URL[ftpxxx@autre]) 
   * @return une nouvelle connexion ou la connexion passée en paramètre
   */
  public URLConnection prepareConnection(URLConnection pConn);

  /**
   * @return true si l'authentification concerne l'url passée en paramètres
   */
  public boolean matches(URL pUrl);
}
