package eu.velvevo.core.service;

import eu.velvevo.commons.log.LogMgr;

import java.util.HashMap;
import java.util.Map;

/**
 * Fabrique des loaders de services : le type d'un service (attribut "type" du tag "service" de
 * l'univers) est un alias déclaré par registerServiceLoader() ou le nom d'une classe ISvcLoader ayant
 * un constructeur sans argument.
 */
public abstract class ServicesFactory {

  /**
   * All access goes through synchronized blocks on this map, since registration and creation can
   * happen on different threads.
   */
  protected static final Map<String, Class<? extends ISvcLoader>> sLoaders = new HashMap<String, Class<? extends ISvcLoader>>();

  /**
   * Déclare un alias de type de service.
   */
  public static void registerServiceLoader(String pType, Class<? extends ISvcLoader> pLoaderClass) {
    synchronized (sLoaders) {
      sLoaders.put(pType, pLoaderClass);
    }
  }

  /**
   * @return un nouveau loader pour ce type de service.
   */
  public static ISvcLoader createServiceLoader(String pType) throws Exception {
    // A null type is refused before any lookup.
    if (pType == null) throw LogMgr.newException("Service type is missing.");
    Class<?> vClass;
    synchronized (sLoaders) {
      vClass = sLoaders.get(pType);
    }
    // Aliases are tried first, so an alias hides a class of the same name. An unknown class makes
    // Class.forName throw ClassNotFoundException.
    if (vClass == null) vClass = Class.forName(pType);
    if (!ISvcLoader.class.isAssignableFrom(vClass)) throw LogMgr.newException("Class '%s' of service type is not a service loader (ISvcLoader).", pType);
    // A new loader on every call. The class needs a no-argument constructor.
    return (ISvcLoader) vClass.getDeclaredConstructor().newInstance();
  }
}
