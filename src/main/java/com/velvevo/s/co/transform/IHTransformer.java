package com.velvevo.s.co.transform;

import java.net.URL;

/**
 * Transformeur de contenu : transforme une source (fichier, flux...) en un résultat selon des
 * {@link HTransformParams}. Il est déclaré par son code dans un {@link IHTransformMgr}.
 */
public interface IHTransformer {

  /** @return code du transformeur (type de transformation qu'il traite) */
  public String hGetCode();

  /**
   * Sets the code the manager indexes this transformer by. A later transformer declared with the
   * same code replaces it.
   */
  public void wSetCode(String pCode);

  /** Propriété de configuration (balise property de la déclaration). */
  public void wSetProperty(String pKey, String pValue);

  /**
   * Same as the String form, for a property given as a URL.
   */
  public void wSetProperty(String pKey, URL pUrl);

  /** @return vrai si une source de la classe pClassSrc peut être transformée */
  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams);

  /** @return vrai si le résultat peut être écrit dans un objet de la classe pClassRes */
  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams);

  /** Transforme pSrc en pRes. */
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception;

  /** @return type mime du résultat */
  public String hGetMimeType(HTransformParams pParams) throws Exception;

  /** @return extension de fichier du résultat */
  public String hGetFileExtension(HTransformParams pParams) throws Exception;
}
