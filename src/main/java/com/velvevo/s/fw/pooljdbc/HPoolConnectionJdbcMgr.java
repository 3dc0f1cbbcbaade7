package com.velvevo.s.fw.pooljdbc;

import com.velvevo.s.fw.log.HLogMgr;

import java.util.HashMap;
import java.util.Map;

/**
 * Pools de connexions JDBC par code ; le type d'un pool est le nom de sa classe (implémentant
 * IHPoolConnectionJdbc, constructeur sans argument).
 */
public class HPoolConnectionJdbcMgr {

  /**
   * The single instance is created when the class loads.
   */
  protected static final HPoolConnectionJdbcMgr sSingleton = new HPoolConnectionJdbcMgr();

  protected final Map<String, IHPoolConnectionJdbc> fPools = new HashMap<String, IHPoolConnectionJdbc>();

  public static HPoolConnectionJdbcMgr hGet() {
    return sSingleton;
  }

  /**
   * @return le pool de code pCode, créé de la classe pType s'il n'existe pas encore
   */
  public IHPoolConnectionJdbc hGetOrCreatePool(String pCode, String pType) throws Exception {
    // The lookup and the creation share one lock, so concurrent callers with the same code get the
    // same pool, and only one is instantiated.
    synchronized (fPools) {
      IHPoolConnectionJdbc vPool = fPools.get(pCode);
      if (vPool == null) {
        // pType is read only on the first request for a code. Later calls return the existing pool
        // whatever type they pass.
        if (pType == null) throw HLogMgr.hNewException("Le pool JDBC '" + pCode + "' n'existe pas et n'a pas de type.");
        // If loading or construction fails, nothing is stored, so a later call tries again.
        vPool = (IHPoolConnectionJdbc) Class.forName(pType).getDeclaredConstructor().newInstance();
        fPools.put(pCode, vPool);
      }
      return vPool;
    }
  }
}
