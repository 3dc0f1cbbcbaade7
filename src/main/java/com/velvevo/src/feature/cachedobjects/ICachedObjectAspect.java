package com.velvevo.src.feature.cachedobjects;

import com.velvevo.src.aspect.ISrcAspectDef;

/**
 * Aspect d'un contenu qui garde en cache des objets construits à partir de lui (DOM, feuille de comportement...),
 * chacun identifié par une définition d'aspect.
 */
public interface ICachedObjectAspect {

  /**
   * @param pCacheDef identifie l'objet mis en cache.
   * @param pCheckUpdates vérifie d'abord que le contenu n'a pas changé depuis la construction de l'objet.
   * @return l'objet, ou null si cet aspect ne sait pas le construire.
   */
  public Object getCachedObject(ISrcAspectDef<ICachedObjectAspect> pCacheDef, boolean pCheckUpdates) throws Exception;

}
