package eu.velvevo.commons.user;

/**
 * Utilisateur courant du thread (hérité par les threads créés depuis celui-ci).
 */
public class ThreadUser {
  /**
   * The thread local is inheritable, so a thread started from this one begins with the same user.
   * A later setUser on either thread does not reach the other.
   */
  protected static InheritableThreadLocal<IUser> fUser = new InheritableThreadLocal<IUser>();

  public static void setUser(IUser pUser) {
    fUser.set(pUser);
  }

  public static IUser getUser() {
    return fUser.get();
  }

}
