/*
 * Stores and checks passwords locally, as a digest kept on the ValueUser. UserBase.digestPassword
 * builds the digest either from the password alone or, when salting is configured, also from the
 * account, the user creation date and a fixed byte suffix, so updateDatas and checkPassword depend
 * on the same options to match. A password that checks successfully is cached as a String on the
 * UserOdb, and later checks compare against that string. Digests and creation dates can also be
 * imported through properties and exported as Base64 through JSON or getProperty.
 */
package eu.velvevo.userodb.authmethod.intern;

import com.orientechnologies.orient.core.serialization.OBase64Utils;
import com.velvevo.s.fw.utils.HUrl;
import com.velvevo.src.search.helpers.util.ObjectConverter;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.user.UserBase;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.userodb.UserOdb;
import eu.velvevo.userodb.authmethod.AuthMethodBase;
import eu.velvevo.userodb.struct.lib.ValueUser;

import java.util.Arrays;
import java.util.Map;
import java.util.StringTokenizer;

public class AuthMethodIntern extends AuthMethodBase {

  public static final String AUTHTYPE_INTERN = "intern";
  
  /**
   * Property key carrying a Base64 digest, used to import an existing digest without the plain
   * password.
   */
  public static final String PROP_DIGESTPWD       = "digestPwd";
  public static final String PROP_USERCREATIONDT  = "userCreationDt";
  
  /**
   * Salting options set by setEncryptPasswordSalt; when all three are off, the unsalted digest is
   * used.
   */
  protected boolean fEncryptAddDt;
  protected boolean fEncryptAddAccount;
  protected byte[] fEncryptAddSalt;
  
  public AuthMethodIntern(String pCode) {
    setCode(pCode);
  }
  
  @Override
  public String getAuthType() {
    return AUTHTYPE_INTERN;
  }
  
  @Override
  public void updateDatas(ValueUser pValueUser, Map<String, Object> pProperties) {
    // A plain password takes precedence over a supplied digest when both are present.
    if(pProperties.containsKey("password")) {
      byte[] vDigestPassword;
      if(fEncryptAddAccount || fEncryptAddDt || fEncryptAddSalt != null) {
        vDigestPassword = UserBase.digestPassword(fEncryptAddAccount ? pValueUser.getAccount() : null,  pProperties.get("password").toString(), fEncryptAddDt ? pValueUser.getCreationDt() : 0, fEncryptAddSalt);
      } else {
        vDigestPassword = UserBase.digestPassword(pProperties.get("password").toString());
      }
      byte[] vOldEncrypt = pValueUser.getDigestPassword();
      // The update time changes only when the digest differs, so saving the same password again
      // keeps the earlier pwdDt.
      if(vOldEncrypt == null || !Arrays.equals(vOldEncrypt, vDigestPassword)) {
        pValueUser.setDigestPassword(vDigestPassword);
        pValueUser.setPasswordUpdateDt(System.currentTimeMillis());
      }
    } else if(pProperties.containsKey(PROP_DIGESTPWD)) {
      byte[] vDigest = OBase64Utils.decode(pProperties.get(PROP_DIGESTPWD).toString());
      pValueUser.setDigestPassword(vDigest);
      // The creation date is imported with the digest because a digest salted with creationDate
      // only verifies against the same date.
      Object vUserCreationDt = pProperties.get(PROP_USERCREATIONDT);
      if(vUserCreationDt != null) {
        pValueUser.setCreationDt(ObjectConverter.getLong(vUserCreationDt));
      }
    }
  }

  @Override
  public void deleteDatas(ValueUser pValueUser) {
    pValueUser.setDigestPassword(null);
  }

  @Override
  public boolean checkPassword(UserOdb pUserOdb, ValueUser pValueUser, String pPassword) {
    byte[] vDigestPassword = pValueUser.getDigestPassword();
    // A user without a digest passes any check, even a null password; a user with a digest fails a
    // null password without the delay.
    boolean vResult = vDigestPassword == null; 
    if (!vResult) {
      if (pPassword != null) {
        try {
          // on cumule les checkPassword dans le jeton
          String vPasswordChecked = pUserOdb.getAuthMethodDatas(String.class);
          if (vPasswordChecked != null) {
            vResult = pPassword.equals(vPasswordChecked);
            // sinon on check normalement
          } else {
            if (fEncryptAddAccount || fEncryptAddDt || fEncryptAddSalt != null) {
              vResult = Arrays.equals(vDigestPassword, UserBase.digestPassword(fEncryptAddAccount ? pUserOdb.getAccount() : null, pPassword, fEncryptAddDt ? pValueUser.getCreationDt() : 0,
                  fEncryptAddSalt));
            } else {
              vResult = Arrays.equals(vDigestPassword, UserBase.digestPassword(pPassword));
            }
            if (vResult) {
              pUserOdb.setAuthMethodDatas(pPassword);
            }
          }
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
        // sleep si check incorrect
        if (!vResult && UserOdb.sTimeSleepWhenCheckingPasswordFailed > 0) {
          try {
            Thread.sleep(UserOdb.sTimeSleepWhenCheckingPasswordFailed);
          } catch (Exception e2) {
          }
        }
      }
    }
    return vResult;
  }

  @Override
  public void writeToJson(UserOdb pUserOdb, ValueUser pValueUser, IJsonSerializer pSerializer, Object... pOptions) throws Exception {
    // pwdDt is written unless explicitly turned off, while the digest and creation date are
    // written only when asked for.
    if(!Options.isFalse(pOptions, "pwdDt")) {
      pSerializer.key("pwdDt").valNumber(pValueUser.getPasswordUpdateDt());
    }
    if(Options.isTrue(pOptions, PROP_DIGESTPWD)) {
      pSerializer.key(PROP_DIGESTPWD).valString(OBase64Utils.encodeBytes(pValueUser.getDigestPassword()));
    }
    if(Options.isTrue(pOptions, PROP_USERCREATIONDT)) {
      pSerializer.key(PROP_USERCREATIONDT).valNumber(pValueUser.getCreationDt());
    }
  }

  @Override
  public Object getProperty(String pKey, UserOdb pUserOdb, ValueUser pValueUser) {
    if(pKey.equals("pwdDt")) {
      return pValueUser.getPasswordUpdateDt();
    }
    if(pKey.equals(PROP_USERCREATIONDT)) {
      return pValueUser.getCreationDt();
    }
    if(pKey.equals(PROP_DIGESTPWD)) {
      return OBase64Utils.encodeBytes(pValueUser.getDigestPassword());
    }
    return null;
  }

  /**
   * Parses a ';'-separated list of the words account, creationDate and suffix=..., for example
   * "account;creationDate" enables both flags and leaves the salt null. For suffix, the text after
   * "suffix=" goes through HUrl.decodeURI and its UTF-8 bytes become the salt. Unknown words are
   * logged and skipped, and the remaining words are still read.
   */
  protected void setEncryptPasswordSalt(String pEncrypt) {
    StringTokenizer vSt = new StringTokenizer(pEncrypt, ";");
    while(vSt.hasMoreElements()) {
      String vWord = vSt.nextToken();
      if(vWord.equals("account")) {
        fEncryptAddAccount = true;
      } else if(vWord.equals("creationDate")) {
        fEncryptAddDt = true;
      } else if(vWord.startsWith("suffix=")) {
        try {
          fEncryptAddSalt = HUrl.decodeURI(vWord, "suffix=".length(), vWord.length(), "UTF-8").getBytes("UTF-8");
        } catch(Exception e) {
          LogMgr.publishException(e);
        }
      } else {
        LogMgr.publishException("Encrypt password salt definition unknown : '%s' in '%s'", vWord, pEncrypt);
      }
    }
  }
  
}
