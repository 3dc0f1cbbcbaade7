package eu.velvevo.commons.user;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.lang.ScException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Base des utilisateurs : comparaison et égalité par compte, nom d'affichage, sérialisation JSON et
 * empreinte des mots de passe. Par défaut un utilisateur est un compte de type "user", actif, non
 * anonyme et non super-administrateur.
 */
public abstract class UserBase implements IUser {

  /** Algorithme d'empreinte des mots de passe : une dérivation lente, salée. */
  public static final String DIGEST_ALGORITHM = "PBKDF2WithHmacSHA256";

  /** Nombre d'itérations de la dérivation. */
  public static final int DIGEST_ITERATIONS = 600000;

  /**
   * @return l'empreinte du mot de passe.
   */
  public static byte[] digestPassword(String pPassword) {
    return digestPassword(null, pPassword, 0, null);
  }

  /**
   * @return l'empreinte du mot de passe, salée du compte (si non null), d'une date (si non nulle)
   *         et d'un sel (si non null).
   */
  public static byte[] digestPassword(String pAccount, String pPassword, long pDt, byte[] pSalt) {
    try {
      ByteArrayOutputStream vSalt = new ByteArrayOutputStream();
      if (pAccount != null) {
        vSalt.write(pAccount.getBytes(StandardCharsets.UTF_8));
        vSalt.write(0);
      }
      if (pDt != 0) {
        for (int i = 56; i >= 0; i -= 8) vSalt.write((byte) (pDt >>> i));
      }
      if (pSalt != null) vSalt.write(pSalt);
      // Sans compte, date ni sel, le sel est un octet nul (PBEKeySpec refuse un sel vide).
      if (vSalt.size() == 0) vSalt.write(0);
      PBEKeySpec vSpec = new PBEKeySpec(pPassword.toCharArray(), vSalt.toByteArray(), DIGEST_ITERATIONS, 256);
      return SecretKeyFactory.getInstance(DIGEST_ALGORITHM).generateSecret(vSpec).getEncoded();
    } catch (Exception e) {
      throw new ScException(e);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return pInterface.isInstance(this) ? (T) this : null;
  }

  @Override
  public UserType getUserType() {
    return UserType.user;
  }

  /** Nom d'affichage calculé par getName() (remis à null quand l'utilisateur change). */
  protected String fDisplayName = null;

  /**
   * @return "prénom nom" s'ils sont connus, sinon le compte.
   */
  @Override
  public String getName() {
    if (fDisplayName == null) {
      String vFirst = getFirstName();
      String vLast = getLastName();
      if (vFirst != null && vFirst.length() > 0) {
        fDisplayName = vLast != null && vLast.length() > 0 ? vFirst + " " + vLast : vFirst;
      } else {
        fDisplayName = vLast != null && vLast.length() > 0 ? vLast : getAccount();
      }
    }
    return fDisplayName;
  }

  @Override
  public boolean isAnonymous() {
    return false;
  }

  @Override
  public boolean isSuperAdmin() {
    return false;
  }

  @Override
  public boolean isDisabled() {
    return false;
  }

  @Override
  public boolean isDeleted() {
    return false;
  }

  @Override
  public Object getExtendedProperty(String pName) {
    return null;
  }

  @Override
  public void writeToJson(IJsonSerializer pSerializer, Object... pParams) throws Exception {
    pSerializer.startObject();
    writeBasePropertiesToJson(pSerializer, pParams);
    pSerializer.endObject();
  }

  /**
   * Ecrit les propriétés de base (compte, type, prénom, nom, email, super-admin, désactivé) dans
   * l'objet JSON en cours.
   */
  protected void writeBasePropertiesToJson(IJsonSerializer pSerializer, Object... pOptions) throws Exception {
    pSerializer.key(PROP_ACCOUNT).valString(getAccount());
    pSerializer.key(PROP_USERTYPE).valString(getUserType().name());
    if (getFirstName() != null) pSerializer.key(PROP_FIRSTNAME).valString(getFirstName());
    if (getLastName() != null) pSerializer.key(PROP_LASTNAME).valString(getLastName());
    if (getEmail() != null) pSerializer.key(PROP_EMAIL).valString(getEmail());
    if (isSuperAdmin()) pSerializer.key(PROP_ISSUPERADMIN).valBoolean(true);
    if (isDisabled()) pSerializer.key(PROP_ISDISABLED).valBoolean(true);
  }

  @Override
  public int compareTo(Object pObject) {
    return pObject instanceof IUser ? getAccount().compareTo(((IUser) pObject).getAccount()) : 0;
  }

  @Override
  public boolean equals(Object pObject) {
    return pObject instanceof IUser && getAccount().equals(((IUser) pObject).getAccount());
  }

  @Override
  public int hashCode() {
    return getAccount().hashCode();
  }

  @Override
  public String toString() {
    return getAccount();
  }
}
