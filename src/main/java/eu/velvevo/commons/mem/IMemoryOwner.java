package eu.velvevo.commons.mem;

/**
 * Détenteur de mémoire libérable (caches...) inscrit auprès de MemoryMgr : en cas de manque de
 * mémoire, il est sollicité par priorité croissante (1 : libérations peu coûteuses, jusqu'à 10 :
 * libérations les plus pénalisantes).
 */
public interface IMemoryOwner {

  /**
   * Libère la mémoire concernée par cette priorité.
   * @return une estimation du nombre d'octets libérés.
   */
  public long freeMemory(int pPriority) throws Exception;
}
