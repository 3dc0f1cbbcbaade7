package eu.velvevo.commons.initapp;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Propriétés de l'application : propriétés locales (propres à ce classLoader, ex : chemins de la
 * webapp) prioritaires sur les propriétés système de la JVM.
 */
public abstract class SystemProps {

  /**
   * ConcurrentHashMap accepts no null key or value. Reading or writing a null key throws
   * NullPointerException.
   */
  protected static final ConcurrentHashMap<String, String> sLocalProps = new ConcurrentHashMap<String, String>();

  /**
   * Fixe une propriété locale ; une valeur nulle la retire.
   */
  public static void setLocalProperty(String pKey, String pValue) {
    // Because null values are refused, null means removal.
    if (pValue == null) sLocalProps.remove(pKey);
    else sLocalProps.put(pKey, pValue);
  }

  /**
   * @return la propriété locale de cette clé, sinon la propriété système, sinon null.
   */
  public static String getProperty(String pKey) {
    String vValue = sLocalProps.get(pKey);
    // A local value wins. The system property is read only when no local one exists.
    return vValue != null ? vValue : System.getProperty(pKey);
  }

  /**
   * @return la propriété de cette clé, ou pDefault si elle n'existe pas.
   */
  public static String getProperty(String pKey, String pDefault) {
    String vValue = getProperty(pKey);
    return vValue != null ? vValue : pDefault;
  }
}
