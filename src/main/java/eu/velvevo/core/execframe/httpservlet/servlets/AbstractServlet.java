package eu.velvevo.core.execframe.httpservlet.servlets;

import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.m.co.univers.IWUnivers;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.execframe.httpservlet.ExecFrameHttpServlet;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet de base des cadres d'exécution http (successeur de EServletBase, sur ServletBase
 * qui charge l'initApplication) : encodages, recherche de l'univers et de son cadre d'exécution,
 * authentification de l'utilisateur de la requête.
 * <p>
 * Init-params : "EncodingUrl" (UTF-8 par défaut), "EncodingRequest" (null par défaut),
 * "ModeAuthentif" : "Aucun" (par défaut : les identifiants http Basic sont utilisés s'ils sont
 * fournis, sinon la requête s'exécute avec l'utilisateur anonyme du gestionnaire d'utilisateurs) ou
 * "realmBasic" (une authentification http Basic est exigée).
 * </p>
 */
public abstract class AbstractServlet extends ServletBase {

  public static final String PARAM_ENCODINGREQ = "EncodingRequest";

  public static final String PARAM_ENCODINGURL = "EncodingUrl";

  public static final String PARAM_MODEAUTHENTIF = "ModeAuthentif";

  public static final String AUTH_AUCUN = "Aucun";

  public static final String AUTH_REALMBASIC = "realmBasic";

  /**
   * Value of the WWW-Authenticate header sent with every 401.
   */
  public static String sRealm = "Basic realm=\"velvevo\"";

  /** Attribut de session http portant le compte authentifié, suffixé par le code de l'univers. */
  public static final String SESSION_ACCOUNT_PREFIX = "scAccount_";

  /** Encodage de l'url (et des paramètres) de la requête. */
  protected String fEncodingUrl = "UTF-8";

  /** Encodage de la request pour la récupération des fields (ex: "ISO-8859-1"). Null par défaut. */
  protected String fEncodingRequest = null;

  protected String fModeAuthentification = AUTH_AUCUN;

  @Override
  public void init(ServletConfig pConfig) throws ServletException {
    super.init(pConfig);
    fEncodingRequest = pConfig.getInitParameter(PARAM_ENCODINGREQ);
    // Without an EncodingUrl init-param, UTF-8 is kept; EncodingRequest may stay null.
    fEncodingUrl = pConfig.getInitParameter(PARAM_ENCODINGURL);
    if (fEncodingUrl == null) fEncodingUrl = "UTF-8";
    String vParam = pConfig.getInitParameter(PARAM_MODEAUTHENTIF);
    // Any value but exactly "realmBasic", including none or a different case, means Aucun. Only
    // the constants themselves are stored, and xOpenAuthSession compares against them by
    // reference.
    fModeAuthentification = AUTH_REALMBASIC.equals(vParam) ? AUTH_REALMBASIC : AUTH_AUCUN;
  }

  /**
   * @return l'univers de ce code.
   */
  protected IWUnivers xLookForUniverse(String pUniverseCode) throws Exception {
    IWUnivers vUniverse = HUniversMgr.hGetUnivers(pUniverseCode);
    // Warning type, so handleError answers 404 rather than 500.
    if (vUniverse == null) throw LogMgr.newException("Universe '%s' unknown.", ILogMsg.LogType.Warning, pUniverseCode);
    return vUniverse;
  }

  /**
   * @return le cadre d'exécution http déclaré par l'univers (tag "executionFrame").
   */
  protected IExecFrameHttpServlet xLookForExecFrame(IWUnivers pUniverse) throws Exception {
    IExecFrameHttpServlet vExecFrame = ExecFrameHttpServlet.getExecFrame(pUniverse.getUniverseCode());
    if (vExecFrame == null) throw LogMgr.newException("No execution frame declared in universe '%s'.", pUniverse.getUniverseCode());
    return vExecFrame;
  }

  /**
   * Authentifie l'utilisateur de la requête et en fait l'utilisateur courant du thread.
   * @return l'utilisateur, ou null si la requête a reçu une demande d'authentification (401).
   */
  protected IUser xOpenAuthSession(HttpServletRequest pRequest, HttpServletResponse pResp, IExecFrameHttpServlet pExecFrame) throws Exception {
    IWUnivers vUniverse = pExecFrame.getUniverse();
    // One attribute per universe, so one session can hold logins to several universes.
    String vKeySession = SESSION_ACCOUNT_PREFIX.concat(vUniverse.getUniverseCode());
    IUser vUser = null;
    String vAuth = pRequest.getHeader("Authorization");
    // The scheme name is matched without regard to case.
    if (vAuth != null && vAuth.regionMatches(true, 0, "Basic ", 0, 6)) {
      String vNamePass = null;
      try {
        // Credentials are decoded as UTF-8; invalid Base64 leaves vNamePass null.
        vNamePass = new String(Base64.getDecoder().decode(vAuth.substring(6).trim()), StandardCharsets.UTF_8);
      } catch (IllegalArgumentException e) {
        // Identifiants mal encodés : refusés ci-dessous.
      }
      // Seul le premier ':' sépare le compte du mot de passe, qui peut en contenir.
      int vOffs = vNamePass != null ? vNamePass.indexOf(':') : -1;
      // vOffs > 0 rejects both a missing ':' and an empty account name, e.g. ":secret".
      if (vOffs > 0) {
        IUser vCandidate = vUniverse.getUser(vNamePass.substring(0, vOffs));
        // Unknown, disabled and wrong-password accounts are refused alike.
        if (vCandidate != null && !vCandidate.isDisabled() && vCandidate.checkPassword(vNamePass.substring(vOffs + 1))) vUser = vCandidate;
      }
      // Credentials that are sent but fail always get a 401, even when anonymous access is
      // allowed.
      if (vUser == null) {
        xSendAuthChallenge(pResp);
        return null;
      }
      // Only the account name is kept in the session. Later requests look the user up again, so an
      // account disabled since then is no longer accepted.
      pRequest.getSession(true).setAttribute(vKeySession, vUser.getAccount());
    } else {
      HttpSession vSession = pRequest.getSession(false);
      String vAccount = vSession != null ? (String) vSession.getAttribute(vKeySession) : null;
      IUser vCandidate = vAccount != null ? vUniverse.getUser(vAccount) : null;
      // A session account that is now unknown or disabled is ignored rather than rejected.
      if (vCandidate != null && !vCandidate.isDisabled()) vUser = vCandidate;
    }
    if (vUser == null) {
      IUserMgr vUserMgr = vUniverse.getUserMgr();
      // Anonymous access applies only in Aucun mode, and only when the universe's user manager
      // supplies an anonymous user.
      if (vUserMgr != null && fModeAuthentification != AUTH_REALMBASIC) vUser = vUserMgr.getAnonymousUser();
      if (vUser == null) {
        xSendAuthChallenge(pResp);
        return null;
      }
    }
    // Bound to the thread until xCloseAuthSession clears it.
    ThreadUser.setUser(vUser);
    return vUser;
  }

  /**
   * Fin du traitement de la requête pour cet utilisateur.
   */
  protected void xCloseAuthSession(IUser pUser, HttpServletRequest pRequest, HttpServletResponse pResp, IExecFrameHttpServlet pExecFrame) throws Exception {
    // Clears the thread's user, so a pooled thread does not carry it into the next request.
    ThreadUser.setUser(null);
  }

  /**
   * Demande d'authentification http Basic au client.
   */
  protected void xSendAuthChallenge(HttpServletResponse pResp) throws Exception {
    pResp.setHeader("WWW-Authenticate", sRealm);
    pResp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
  }
}
