/*
 * Fills one properties level by calling a public static method named in the loader parameters,
 * split at the last dot into class and method, then records this loader as the one for that level.
 */
package com.velvevo.s.fw.properties;

import com.velvevo.s.fw.log.HLogMgr;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Loader qui remplit un niveau de properties en appelant une méthode statique publique, nommée par les
 * paramètres "nom.de.Classe.methode", de signature (properties, int pLevel) ou (properties).
 */
public class HLoaderFromStaticMethod extends HPropertiesLoaderAbstract {

  @Override
  public void hLoad(IHProperties pProperties, int pLevel) throws Exception {
    String vParams = hGetParameters();
    int vOffs = (vParams != null) ? vParams.lastIndexOf('.') : -1;
    // vOffs <= 0 rejects null parameters, a missing dot or a leading dot; "a.b.M.load" gives class
    // "a.b.M" and method "load".
    if (vOffs <= 0) throw HLogMgr.hNewException("Méthode statique mal définie : '" + vParams + "'.");
    Class vClass = Class.forName(vParams.substring(0, vOffs));
    String vName = vParams.substring(vOffs + 1);
    Method vWithLevel = null;
    Method vWithoutLevel = null;
    Method[] vMethods = vClass.getMethods();
    for (int i = 0; i < vMethods.length; i++) {
      Method vMethod = vMethods[i];
      if (!vMethod.getName().equals(vName) || !Modifier.isStatic(vMethod.getModifiers())) continue;
      Class[] vTypes = vMethod.getParameterTypes();
      // If both overloads exist, the one taking the level wins; among several matches of one
      // shape, the last in getMethods order is kept.
      if (vTypes.length == 2 && vTypes[0].isInstance(pProperties) && vTypes[1] == int.class) vWithLevel = vMethod;
      else if (vTypes.length == 1 && vTypes[0].isInstance(pProperties)) vWithoutLevel = vMethod;
    }
    try {
      if (vWithLevel != null) vWithLevel.invoke(null, new Object[] { pProperties, Integer.valueOf(pLevel) });
      else if (vWithoutLevel != null) vWithoutLevel.invoke(null, new Object[] { pProperties });
      else throw HLogMgr.hNewException("La méthode statique '" + vParams + "' est introuvable.");
    } catch (InvocationTargetException e) {
      Throwable vCause = e.getTargetException();
      // Rethrows the method's own exception unwrapped; an Error cause stays wrapped.
      throw (vCause instanceof Exception) ? (Exception) vCause : e;
    }
    pProperties.hSetLoader(this, pLevel);
  }
}
