package com.velvevo.s.fw.properties;

import com.velvevo.s.fw.log.HLogMgr;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Registre des types de properties (classe de chaque code de type), de leurs loaders, et des properties
 * créées (une instance par type et code).
 */
public abstract class HPropertiesMgr {

  /** code de type -&gt; classe des properties. */
  protected static final Map<String, Class> sPropertiesClasses = new HashMap<String, Class>();

  /** code de type -&gt; (code de loader -&gt; classe du loader). */
  protected static final Map<String, Map<String, Class>> sLoaderClasses = new HashMap<String, Map<String, Class>>();

  /** code de type + '\n' + code -&gt; properties. */
  protected static final Map<String, IHProperties> sProperties = new HashMap<String, IHProperties>();

  /**
   * Déclare la classe (avec un constructeur (String pCode)) des properties du type pTypeCode.
   */
  public static void hRegisterProperties(String pTypeCode, Class pClass) {
    // Registering a type code again replaces its class. Properties already created keep their old
    // class.
    synchronized (sPropertiesClasses) {
      sPropertiesClasses.put(pTypeCode, pClass);
    }
  }

  /**
   * Déclare un loader (code pLoaderCode) des properties du type pTypeCode.
   */
  public static void hRegisterPropertiesLoader(String pTypeCode, String pLoaderCode, Class pLoaderClass) {
    synchronized (sLoaderClasses) {
      Map<String, Class> vLoaders = sLoaderClasses.get(pTypeCode);
      if (vLoaders == null) {
        vLoaders = new HashMap<String, Class>();
        sLoaderClasses.put(pTypeCode, vLoaders);
      }
      // A loader code already declared for this type is replaced.
      vLoaders.put(pLoaderCode, pLoaderClass);
    }
  }

  /**
   * @return les properties du type pTypeCode et de code pCode, créées à la première demande
   * @throws Exception si le type n'est pas déclaré ou ne peut être instancié
   */
  public static IHProperties hGetOrCreateProperties(String pTypeCode, String pCode) throws Exception {
    // For example, type "t" with code "c" gives "t\nc". Type codes must hold no '\n', or two
    // different pairs could share a key.
    String vKey = pTypeCode + '\n' + pCode;
    // Creation runs under this lock, so each key gets exactly one instance. The lock order is
    // sProperties, then sPropertiesClasses, and hRegisterProperties takes only the latter.
    synchronized (sProperties) {
      IHProperties vResult = sProperties.get(vKey);
      if (vResult == null) {
        Class vClass;
        synchronized (sPropertiesClasses) {
          vClass = sPropertiesClasses.get(pTypeCode);
        }
        if (vClass == null) throw HLogMgr.hNewException("Le type de properties '" + pTypeCode + "' est inconnu.");
        // This throws NoSuchMethodException if the class lacks a public (String) constructor.
        // Constructor failures arrive wrapped in InvocationTargetException, and nothing is stored.
        Constructor vConstructor = vClass.getConstructor(new Class[] { String.class });
        vResult = (IHProperties) vConstructor.newInstance(new Object[] { pCode });
        sProperties.put(vKey, vResult);
      }
      return vResult;
    }
  }
}
