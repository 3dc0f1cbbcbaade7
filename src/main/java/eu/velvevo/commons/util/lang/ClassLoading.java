package eu.velvevo.commons.util.lang;

/**
 * Chargement de classes par leur nom : par le classLoader de contexte du thread (celui de la
 * webapp), à défaut par celui de cette classe.
 */
public abstract class ClassLoading {

  public static Class<?> forName(String pClassName) throws ClassNotFoundException {
    ClassLoader vLoader = Thread.currentThread().getContextClassLoader();
    if (vLoader != null) {
      try {
        return Class.forName(pClassName, true, vLoader);
      } catch (ClassNotFoundException e) {
        // On essaie ci-dessous avec le classLoader de cette classe.
      }
    }
    // Uses this class's loader and initialises the class. If this lookup also fails, its
    // ClassNotFoundException reaches the caller.
    return Class.forName(pClassName);
  }
}
