package eu.velvevo.commons.user;

/**
 * Utilisateur dont les modifications sont datées (IUser.getAdapted(IUserTouchStampable.class)).
 */
public interface IUserTouchStampable {

  /** @return la date (ms) de la dernière modification de l'utilisateur, ou null. */
  public Long getTouchStamp();
}
