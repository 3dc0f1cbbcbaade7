package eu.velvevo.commons.user;

/**
 * Utilisateur système (tâches planifiées, migrations...) : super-administrateur sans mot de passe,
 * qui ne peut pas s'authentifier.
 */
public class UserSystem extends UserBase {

  protected String fAccount;

  /**
   * The account is stored exactly as given.
   */
  public UserSystem(String pAccount) {
    fAccount = pAccount;
  }

  @Override
  public String getAccount() {
    return fAccount;
  }

  @Override
  public String getLastName() {
    return null;
  }

  @Override
  public String getFirstName() {
    return null;
  }

  @Override
  public String getEmail() {
    return null;
  }

  @Override
  public boolean isSuperAdmin() {
    // This user passes super-admin checks, yet checkPassword always fails, so it can never
    // authenticate by password.
    return true;
  }

  /** Un utilisateur système ne s'authentifie pas. */
  @Override
  public boolean checkPassword(String pPasswordClear) {
    return false;
  }
}
