package eu.velvevo.orient.recordstruct;

/** Certains objets doivent être chargés tardivement (lazy loading) à partir d'un stream */
public interface IValueLazyLoading<T> extends IValue<T> {

  /**
   * Builds the value from its stored stream on first access.
   */
  void unmarshall();

}
