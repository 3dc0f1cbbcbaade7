package eu.velvevo.orient.manager.transacnumber;

import eu.velvevo.orient.manager.IDbManager;

/**
 * Gives ordered transaction numbers, plus the number up to which every numbered transaction has
 * finished.
 */
public interface ITransacNumberMgr extends IDbManager {

  /**
   * Le numero de la transaction courante. Garantit d'être toujours supérieur au numéro des transactions commitées avant celle-ci.
   * 
   */
  public long getCurrentTransacNumber();

  /**
   * Retourne le plus haut numéro de transaction complétée, i.e. assuré que toutes les transactions de numéro inférieur ou égal
   * sont terminées.
   */
  public long getHighestCompletedTransacNumber();
}
