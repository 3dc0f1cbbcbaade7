package eu.velvevo.wspodb.struct;

/**
 * Cet adapter permet à un IValue de supporter la suppression définitive.
 */
public interface IDeletePermanentlyAdapter {

  /**
   * Performs the permanent deletion this adapter gives an IValue.
   */
  void deletePermanently();
}
