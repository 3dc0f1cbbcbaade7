package com.velvevo.s.co.transform;

/**
 * Gestionnaire de transformeurs indexés par leur code.
 */
public interface IHTransformMgr {

  /** Déclare pTransformer sous son code (remplace celui de même code). */
  public void hSetTransformer(IHTransformer pTransformer) throws Exception;

  /** @return le transformeur du type de pParams, null s'il n'y en a pas */
  public IHTransformer hGetTransformer(HTransformParams pParams) throws Exception;
}
