package com.velvevo.m.co.univers;

import com.velvevo.i.co.connecteur.IWConnecteurHttpServlet;

/**
 * Contexte d'exécution "http-servlet" d'un univers de l'ancienne génération (tag
 * contexte-execution type="http-servlet" de la déclaration de l'univers) : les urls sous lesquelles
 * l'application est servie et le connecteur qui crée les dialogues des servlets EServletService /
 * EServletAgent.
 */
public class HContextExecHttpServlet {

  protected String fUrlDomaine = null;

  protected String fUrlIhm = null;

  protected String fUrlWebApp = null;

  protected String fUrlServletAgent = null;

  protected String fUrlServletService = null;

  protected String fUrlJsp = null;

  protected String fUrlServletAcceuilUnivers = null;

  /**
   * Url de base de l'espace des publications (les chemins de publication y sont ajoutés).
   */
  protected String fUrlPublications = null;

  protected IWConnecteurHttpServlet fConnecteur = null;

  /**
   * null until a connector class is set.
   */
  public IWConnecteurHttpServlet hGetConnecteur() {
    return fConnecteur;
  }

  public String hGetUrlPublications() {
    return fUrlPublications;
  }

  /**
   * Le connecteur est une instance de la classe pClassName (constructeur sans argument).
   */
  public void hSetConnecteurByClassName(String pClassName) throws Exception {
    // null removes the connector. The class needs a no-arg constructor. A class that is not an
    // IWConnecteurHttpServlet is still constructed, then fails the cast with ClassCastException.
    fConnecteur = pClassName == null ? null : (IWConnecteurHttpServlet) Class.forName(pClassName).getDeclaredConstructor().newInstance();
  }

  public void hSetUrlDomaine(String pUrl) {
    fUrlDomaine = pUrl;
  }

  public void hSetUrlIhm(String pUrl) {
    fUrlIhm = pUrl;
  }

  public void hSetUrlJsp(String pUrl) {
    fUrlJsp = pUrl;
  }

  public void hSetUrlPublications(String pUrl) {
    fUrlPublications = pUrl;
  }

  public void hSetUrlServletAcceuilUnivers(String pUrl) {
    fUrlServletAcceuilUnivers = pUrl;
  }

  public void hSetUrlServletAgent(String pUrl) {
    fUrlServletAgent = pUrl;
  }

  public void hSetUrlServletService(String pUrl) {
    fUrlServletService = pUrl;
  }

  public void hSetUrlWebApp(String pUrl) {
    fUrlWebApp = pUrl;
  }

  public String toString() {
    // Only the webapp url and the connector are shown.
    return "<contexte-execution type=\"http-servlet\" urlwebapp=\"" + fUrlWebApp + "\" connecteur=\"" + fConnecteur + "\"/>";
  }
}
