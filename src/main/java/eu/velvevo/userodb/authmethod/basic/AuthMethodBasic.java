/*
 * Authenticates a user by sending the account and password in an HTTP Basic Authorization header
 * to a configured URL, and counts a configured response code as success. A password that passed is
 * kept in a CachedDatas object attached to the UserOdb. Later checks compare against it locally
 * until the user has been idle longer than the session timeout, or the refresh interval has passed
 * since the last remote check. Before it is sent, the account name can be rewritten by an ordered
 * list of regex replacements. Stored user data and JSON output are left untouched.
 */
package eu.velvevo.userodb.authmethod.basic;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.core.execframe.httpservlet.auth.Base64Coder;
import eu.velvevo.userodb.UserOdb;
import eu.velvevo.userodb.authmethod.AuthMethodBase;
import eu.velvevo.userodb.struct.lib.ValueUser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class AuthMethodBasic extends AuthMethodBase {

  /**
   * Used as both the connect and read timeout, in milliseconds, for every remote check, and shared
   * by all instances because it is static.
   */
  public static int sConnectTimeout = 10000;
  public static final String AUTHTYPE_BASIC = "basic";
  
  /**
   * Per-user state, stored and looked up through UserOdb.getAuthMethodDatas/setAuthMethodDatas by
   * this class.
   */
  static public class CachedDatas {
    /** In checking, last success password checked */
    protected String fCheckedPassword;
    /** Last time we checked against remote - system time */
    protected long fLastRefresh;
    /** Last time we used this instance - system time */
    protected long fLastUse;
  }
  
  protected static class TransformAccount {
    protected Pattern fPattern;
    protected String fReplaceBy;
    public TransformAccount(Pattern pPattern, String pReplaceBy) {
      fPattern  = pPattern;
      fReplaceBy = pReplaceBy;
    }
  }
  
  protected URL fUrl; 
  protected String fCharset = "UTF-8";
  protected int fResponseCodeOk  = 200;
  protected List<TransformAccount> fTransformAccount = null;
  /**
   * Longest time in ms since the last remote check before the cached password is dropped; a
   * negative value disables this expiry.
   */
  protected long fRefreshInterval  = 6 * 3600 * 1000;  // 6h by defaut
  /**
   * Longest idle time in ms between two checks before the cached password is dropped; a negative
   * value disables it.
   */
  protected long fUserSessionTimeout = 120 * 1000; //2 minutes by defaut
  
  public AuthMethodBasic(String pCode) {
    setCode(pCode);
  }

  @Override
  public String getAuthType() {
    return AUTHTYPE_BASIC;
  }
  
  @Override
  public void updateDatas(ValueUser pValueUser, Map<String, Object> pProperties) {
  }

  @Override
  public void deleteDatas(ValueUser pValueUser) {
  }

  @Override
  public boolean checkPassword(UserOdb pUserOdb, ValueUser pValueUser, String pPassword) {
    long vCurrTime = System.currentTimeMillis();
    CachedDatas vDatas = pUserOdb.getAuthMethodDatas(CachedDatas.class);
    if(vDatas == null) {
      vDatas = new CachedDatas();
      pUserOdb.setAuthMethodDatas(vDatas);
    }
    // Le mot de passe a t'il expiré ? (vis à vis du timeOut de la session user)
    if(vDatas.fCheckedPassword != null) {
      // For example, with the 120000 ms default and a last use at t=0, a check at t=130000 clears
      // the cache and forces a remote call.
      if(fUserSessionTimeout >= 0 && vDatas.fLastUse + fUserSessionTimeout < vCurrTime) {
        vDatas.fCheckedPassword = null;
      } else if(fRefreshInterval >= 0 && vDatas.fLastRefresh + fRefreshInterval < vCurrTime) {
        vDatas.fCheckedPassword = null;
      }
    }
    // Updated on every check, even a failing one, so the idle timer always restarts from now.
    vDatas.fLastUse = vCurrTime;
    if(vDatas.fCheckedPassword == null) {
      // Set before the remote call, so a failed call also restarts the refresh interval.
      vDatas.fLastRefresh = vCurrTime;
      xCheckRemoteUser(pValueUser, vDatas, pPassword);
    }
    if(vDatas.fCheckedPassword != null) {
      if(vDatas.fCheckedPassword.equals(pPassword)) {
        return true;
      }
      // A cached password that differs from the submitted one is cleared, so the next check goes
      // remote again.
      vDatas.fCheckedPassword = null;
    }
    return false;
  }
  
  /**
   * Sets pDatas.fCheckedPassword only when the server answers fResponseCodeOk. Any other code
   * leaves it unchanged, and any exception, such as an unset URL or a network failure, is logged
   * and treated as a failure.
   */
  protected void xCheckRemoteUser(ValueUser pValueUser, CachedDatas pDatas, String pPassword) {
    try {
      String vRemoteAcccount = xGetRemoteAccount(pValueUser);
      // For account bob and password pw the header is "Basic " followed by the Base64 of "bob:pw",
      // with the bytes taken in fCharset.
      char[] vAuthValue = Base64Coder.encode((vRemoteAcccount + ':'+ pPassword).getBytes(fCharset));
      String vAuth = "Basic "+ new String(vAuthValue);
      HttpURLConnection vCon = (HttpURLConnection) fUrl.openConnection();
      vCon.setConnectTimeout(sConnectTimeout);
      vCon.setReadTimeout(sConnectTimeout);
      vCon.setUseCaches(false);
      vCon.setAllowUserInteraction(false);
      vCon.addRequestProperty("Authorization", vAuth);
      vCon.connect();
      if(vCon.getResponseCode() == fResponseCodeOk) {
        pDatas.fCheckedPassword = pPassword;
      }
    } catch (Exception e) {
      LogMgr.publishException(e);
    }  
  }

  @Override
  public void writeToJson(UserOdb pUserOdb, ValueUser pValueUser, IJsonSerializer pSerializer, Object... pOptions) throws Exception {
  }

  public void setRefreshInterval(long pRefreshInterval) {
    fRefreshInterval = pRefreshInterval;
  }

  public void setUserSessionTimeout(long pMs) {
    fUserSessionTimeout = pMs;
  }
  
  /**
   * Rules apply in insertion order, each one to the output of the previous one.
   */
  public void addTransformAccount(Pattern pPattern, String pReplaceBy) {
    if(fTransformAccount == null) {
      fTransformAccount = new ArrayList<TransformAccount>(); 
    }
    fTransformAccount.add(new TransformAccount(pPattern, pReplaceBy));
  }
  
  protected String xGetRemoteAccount(ValueUser pValueUser) {
    String vAccount = pValueUser.getAccount();
    if(fTransformAccount != null) {
      for(TransformAccount vTr : fTransformAccount) {
        // For example, pattern "@.*" with replacement "" turns "bob@corp" into "bob".
        vAccount = vTr.fPattern.matcher(vAccount).replaceAll(vTr.fReplaceBy);
      }
    }
    return vAccount;
  }
  
  public void setUrl(String pUrl) throws Exception {
    fUrl = new URL(pUrl);
  }

  public void setCharset(String pCharset) {
    fCharset = pCharset;
  }

  public void setResponseCodeOk(int pResponseCodeOk) {
    fResponseCodeOk = pResponseCodeOk;
  }
}
