package eu.velvevo.wsp.repos;

/**
 * Service d'un univers donnant accès à un repository d'ateliers.
 */
public interface IRepositoryHandler {

  public IRepository getRepository();
}
