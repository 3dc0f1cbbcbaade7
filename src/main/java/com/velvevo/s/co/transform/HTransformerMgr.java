package com.velvevo.s.co.transform;

import java.util.HashMap;
import java.util.Map;

/**
 * Gestionnaire de transformeur par défaut d'objet de type {@link HTransformParams}.<br/>
 * Cet objet permet de stocker différents transformeurs par code (généralement de type de transformations).
 *
 */
public class HTransformerMgr implements IHTransformMgr {
  
  /**
   * Named managers are read and written only while holding this map's lock. The default manager is
   * a plain static field that is set without that lock.
   */
  protected static Map<String, IHTransformMgr> sNamedMgrs = new HashMap<String, IHTransformMgr>();
  protected static IHTransformMgr sDefaultMgr = null;
  
  /**
   * Retourne le TransfromerMgr par défaut ou un nommé
   * @param pCodeTranfsormerMgr Le nom du transformeur, {@code null} pour celui par défaut.
   * @return Le transformeur ou {@code null} s'il n'existe pas
   */
  public static final IHTransformMgr hGetTransformerMgr(String pCodeTranfsormerMgr) {
    // A null code always selects the default manager and is never looked up in the map, so no
    // named entry can stand in for it.
    if (pCodeTranfsormerMgr == null){
      return sDefaultMgr;
    } else {
      synchronized (sNamedMgrs) {
        return sNamedMgrs.get(pCodeTranfsormerMgr);
      }
    }
  }
  
  /**
   * Remplace le TransfromerMgr par défaut ou un nommé
   * @param pCodeTranfsormerMgr Le nom du transformeur, {@code null} pour celui par défaut.
   * @param pTranfsormerMgr Le transformeur à installer
   */
  public static final void hSetTransformerMgr(String pCodeTranfsormerMgr, IHTransformMgr pTranfsormerMgr) {
    if (pCodeTranfsormerMgr == null){
      sDefaultMgr = pTranfsormerMgr;
    } else {
      synchronized (sNamedMgrs) {
        sNamedMgrs.put(pCodeTranfsormerMgr, pTranfsormerMgr);
      }
    }
  }

  /*
   * Gestion des transformers individuels
   */
  
  /** Table interne des transformations indexées par leur code. */
  protected Map<String, IHTransformer> fTransformers = new HashMap<String, IHTransformer>();
  
  @Override
  public void hSetTransformer(IHTransformer pTransformer) throws Exception {
    synchronized (fTransformers) {
      // Indexed by the transformer's own code, so a later transformer with the same code replaces
      // the earlier one.
      fTransformers.put(pTransformer.hGetCode(), pTransformer);
    }
  }
  
  
  @Override
  public IHTransformer hGetTransformer(HTransformParams pParams) throws Exception {
    synchronized (fTransformers) {
      // The params' transform type must equal a registered code; otherwise null is returned.
      return fTransformers.get(pParams.hGetTransformType());
    }
  }
}
