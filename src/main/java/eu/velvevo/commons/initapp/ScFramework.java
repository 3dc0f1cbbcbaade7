package eu.velvevo.commons.initapp;

/**
 * Versions du framework : version du serveur (propriété "velvevo.framework.version") et version
 * minimale des applications clientes acceptées (propriété "velvevo.framework.minClientVersion"),
 * lues dans SystemProps (fixées par exemple par le tag "systemProperty" de l'initApplication). Une
 * propriété absente donne une version non définie.
 */
public abstract class ScFramework {

  public static final String SYSPROP_FRAMEWORK_VERSION = "velvevo.framework.version";

  public static final String SYSPROP_MIN_CLIENT_VERSION = "velvevo.framework.minClientVersion";

  public static ScVersion getFrameworkVersion() {
    // Each call builds a new locked instance, so a later change to the property is seen on the
    // next call. A missing property gives "undefined".
    return new ScVersion(SystemProps.getProperty(SYSPROP_FRAMEWORK_VERSION)).lock();
  }

  public static ScVersion getMinClientVersion() {
    // Same rule as the framework version. The result is locked, so callers cannot change it.
    return new ScVersion(SystemProps.getProperty(SYSPROP_MIN_CLIENT_VERSION)).lock();
  }
}
