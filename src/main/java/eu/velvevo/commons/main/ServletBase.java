package eu.velvevo.commons.main;

import com.velvevo.s.fw.properties.loaders.xml.HInitAppSaxHandler;
import com.velvevo.s.fw.properties.loaders.xml.HPropertiesLoaderXML;

import eu.velvevo.commons.initapp.SystemProps;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * service() is final, so every xService call is wrapped by the same request trace and error
 * handling.
 */
public abstract class ServletBase extends HttpServlet {
  // Constantes
  public static final String PARAM_INIT_APP_URL = "InitApplicationURL";


  /**
   * Liste des fichiers initApplication déjà appelés par ce classLoader.
   */
  public static ArrayList sListInitApp = new ArrayList();

  protected ServletConfig fConfig = null;

  /**
   * Ajoute l'en-tête interdisant la mise en cache de la réponse.
   * 
   * @param pHttpResp
   */
  public static void setHeaderNoCache(HttpServletResponse pHttpResp) {
    pHttpResp.addHeader("Cache-Control", "no-store, no-cache");
  }

  /**
   * Ajoute l'en-tête autorisant une heure de cache privé côté client.
   * 
   * @param pHttpResp
   */
  public static void setHeaderAllow1hPrivateCache(HttpServletResponse pHttpResp) {
    // 3600 seconds is one hour. addHeader appends, so calling both helpers on one response yields
    // two Cache-Control headers.
    pHttpResp.addHeader("Cache-Control", "max-age=" + 3600 + ", private");
  }

  @Override
  public void init(ServletConfig pConfig) throws ServletException {
    // Stored first because getInitAppUrl() and initApp() read fConfig.
    fConfig = pConfig;
    try {
      initAppIfFirstCall(getInitAppUrl());
    } catch (Throwable e) {
      // Repeats initApp's subscription in case initApp failed before reaching it.
      LogMgr.subscribeAsString(System.out, false);
      LogMgr.publishException(e);
    }
  }


  @Override
  public final void service(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException, IOException {
    try {
      xService(pRequest, pResponse);
      // The request is traced only after xService returns normally. A failing request produces
      // only the exception message.
      if (sTrace.isEnabled()) {
        sTrace.publishDebug(logServletRequest(pRequest));
      }
    } catch (Exception e) {
      LogMgr.publishException(e);
      try {
        // sendError fails once the response is committed; that failure is ignored.
        pResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      } catch (Exception ee) {
      }
    }
  }

  public void reloadInitApp() throws Exception {
    String vParamInitApp = getInitAppUrl();
    try {
      // Skips the sListInitApp check, so the init file always runs again. The error gets a context
      // message and is rethrown.
      initApp(vParamInitApp);
    } catch (Exception e) {
      LogMgr.addMessage(e, "Reloading InitApplication '" + vParamInitApp + "' failed.");
      throw e;
    }
  }

  protected abstract void xService(HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception;


  protected String getInitAppUrl() throws Exception {
    return fConfig.getInitParameter(PARAM_INIT_APP_URL);
  }

  /**
   * Initialisation de l'application si elle n'a jamais été initialisée, par ce classLoader. Si la lecture de la params d'initialisation
   * provoque une erreur, l'exception est loggée et l'erreur n'est pas remontée.
   * 
   * @param pInitAppURL
   *          url (éventuellement relative au répertoire WEB-INF) de la classe d'initialisation.
   */
  protected void initAppIfFirstCall(String pInitAppURL) {
    // A null URL means no initialization, and nothing is recorded.
    if (pInitAppURL == null) return;
    // Locking the shared static list makes every servlet loaded by this class loader initialize a
    // given URL only once.
    synchronized (sListInitApp) {
      if (!sListInitApp.contains(pInitAppURL)) {
        try {
          initApp(pInitAppURL);
        } catch (Exception e) {
          LogMgr.publishException(e, "Loading InitApplication from URL '" + pInitAppURL + "' failed.");
        }
        // Recorded even when initApp failed, so other servlets do not retry the same URL; only
        // reloadInitApp runs it again.
        sListInitApp.add(pInitAppURL);
      }
    }
  }

  /**
   * Initialisation de l'application selon les paramètres de la servlet.
   * 
   * @param pParamInitApp
   *          Paramètre d'initialisation.
   */
  protected void initApp(String pParamInitApp) throws Exception {
    // On desactive l'identification des threads selectifs
    TraceMgr.setThreadSelectiveMode(false);
    // The selective-mode reset and the stdout subscription happen even when the parameter is null.
    LogMgr.subscribeAsString(System.out, false);
    if (pParamInitApp == null) {
      return;
    }

    // Parsing de l'url pour voir s'il n'y a pas un autre "Sax Handler"
    Class vSaxHandlerClass = HInitAppSaxHandler.class;
    String vUrl = pParamInitApp;
    // For "init.xml?SaxHandler=a.b.Handler&x=1", vUrl is "init.xml" and the class is
    // "a.b.Handler". Other query parameters are ignored. The class must extend HInitAppSaxHandler
    // and have a no-argument constructor, or the cast below fails.
    int vOffset = pParamInitApp.indexOf('?');
    int vIndex;
    if (vOffset >= 0) {
      vUrl = pParamInitApp.substring(0, vOffset);
      vIndex = pParamInitApp.indexOf("SaxHandler=", vOffset);
      if (vIndex >= 0) {
        String vClassName = pParamInitApp.substring(vIndex + "SaxHandler=".length());
        vIndex = vClassName.indexOf('&');
        if (vIndex >= 0) {
          vClassName = vClassName.substring(0, vIndex);
        }
        vSaxHandlerClass = Class.forName(vClassName);
      }
    }

    // Propriétés systèmes
    File vWebInfRootFile = new File(fConfig.getServletContext().getRealPath("WEB-INF")).getCanonicalFile();
    URL vWebInfRootUrl = vWebInfRootFile.toURI().toURL();
    // Both properties are set before the handler runs.
    SystemProps.setLocalProperty(SYSTEMPROP_WEBINF_PATH, vWebInfRootFile.getPath());
    SystemProps.setLocalProperty(SYSTEMPROP_WEBINF_URL, vWebInfRootUrl.toExternalForm());

    // Url source
    URL vUrlInit = new URL(vWebInfRootUrl, vUrl);

    // Parsing
    HInitAppSaxHandler vHandler = (HInitAppSaxHandler) vSaxHandlerClass.newInstance();
    // vUrl is resolved against the WEB-INF directory URL; an absolute URL replaces it.
    vHandler.hSetSource(vUrlInit);
    // Parsed by HPropertiesLoaderXML, as EServletModelXml does.
    HPropertiesLoaderXML vLoader = new HPropertiesLoaderXML();
    vLoader.hSetParameters(vUrlInit.toExternalForm());
    vLoader.hInitApplication(vHandler);
  }

  public static final String SYSTEMPROP_WEBINF_PATH = "scenari.webapp.WEB-INF.path";
  public static final String SYSTEMPROP_WEBINF_URL = "scenari.webapp.WEB-INF.url";

  //
  // Log de la requête
  //

  public static TracePoint sTrace = TraceMgr.register(ServletBase.class.getName(), "Servlet request log");

  /**
   * Création d'une chaîne reprenant le contenu de la requête.
   * 
   * @param pRequest
   *          Requête http.
   * @return Chaine reprenant le contenu.
   */
  protected String logServletRequest(HttpServletRequest pRequest) {
    // Récupération de la requête
    StringBuilder vBuf = new StringBuilder(256);
    vBuf.append("Encoding : ");
    // A null encoding appears as "null", and an unknown content length as -1.
    vBuf.append(pRequest.getCharacterEncoding());
    vBuf.append("\nLength : ");
    vBuf.append(pRequest.getContentLength());
    vBuf.append("\nType : ");
    vBuf.append(pRequest.getContentType());
    vBuf.append("\n\nParameters");
    Enumeration parameters = pRequest.getParameterNames();
    while (parameters.hasMoreElements()) {
      String paramName = (String) parameters.nextElement();
      String[] values = pRequest.getParameterValues(paramName);
      vBuf.append("\n");
      vBuf.append(paramName);
      vBuf.append(" : ");
      // Each value is followed by ", ", including the last one.
      for (int i = 0; i < values.length; i++) {
        vBuf.append(values[i]);
        vBuf.append(", ");
      }
    }
    // Requête HTTP
    vBuf.append("\n\nProtocol : ");
    vBuf.append(pRequest.getProtocol());
    vBuf.append("\nAddress : ");
    vBuf.append(pRequest.getRemoteAddr());
    vBuf.append("\nHost : ");
    vBuf.append(pRequest.getRemoteHost());
    vBuf.append("\nScheme : ");
    vBuf.append(pRequest.getScheme());
    vBuf.append("\nServer Name : ");
    vBuf.append(pRequest.getServerName());
    vBuf.append("\nServer Port : ");
    vBuf.append(pRequest.getServerPort());
    // Header HTTP
    vBuf.append("\n\nHTTP Header Info\n");
    vBuf.append("\nAuthentication Type : ");
    vBuf.append(pRequest.getAuthType());
    vBuf.append("\nHTTP Method : ");
    vBuf.append(pRequest.getMethod());
    vBuf.append("\nQuery string : ");
    vBuf.append(pRequest.getQueryString());
    Enumeration headers = pRequest.getHeaderNames();
    if (headers.hasMoreElements()) {
      vBuf.append("\n\nHeaders : ");
      while (headers.hasMoreElements()) {
        String headerName = (String) headers.nextElement();
        vBuf.append("\n");
        vBuf.append(headerName);
        vBuf.append(" : ");
        // getHeader returns only the first value of a repeated header.
        vBuf.append(pRequest.getHeader(headerName));
      }
    }
    return vBuf.toString();
  }

}
