/*
 * Implements the servlet-API context of one web-app over a root folder, which every path lookup
 * (getRealPath, getResource, getResourceAsStream, getResourcePaths) resolves through xGetFile.
 * Servlets added with hAddRegisteredServlet are kept in order, found by name, and torn down by
 * hDestroy. Mime types come from the web-app's own mapping before the default mime manager.
 * Attributes sit in a map locked on itself, and init parameters can be set only once per name.
 * Every dynamic servlet, filter, listener or session-tracking registration method throws
 * UnsupportedOperationException.
 */
package com.velvevo.s.se;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.mime.MimeMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;

/**
 * Contexte d'une web-app du moteur de servlets HServletEngine : son chemin (fContextPath, ex.
 * "/app"), son dossier racine, ses servlets déclarées (HWebAppLoader) dans l'ordre de déclaration
 * (le premier pattern qui correspond l'emporte) et ses types mime. La déclaration dynamique de
 * servlets, filtres et listeners (Servlet 3) n'est pas gérée.
 */
public class HServletContext implements ServletContext {

  /**
   * Never null. It is also returned as the context name, and getRequestDispatcher puts it in front
   * of the dispatched path.
   */
  protected String fContextPath = "";

  /** Dossier racine de la web-app (getRealPath, getResource), peut être null. */
  protected File fRootFolder = null;

  /**
   * Raw list of XRegisteredServlet in insertion order; hGetRegisteredServlet scans it from the
   * start, so with duplicate names the first one added is returned.
   */
  protected ArrayList fRegisteredServlets = new ArrayList();

  /**
   * Keys are stored lowercased by hAddMimeType, matching the lowercased extension that getMimeType
   * looks up.
   */
  protected Map<String, String> fMimeTypes = new HashMap<String, String>();

  /**
   * Every attribute method synchronizes on this map, so it must not be replaced by another
   * instance.
   */
  protected Map<String, Object> fAttributes = new HashMap<String, Object>();

  /**
   * Filled only through setInitParameter, which never overwrites an existing name.
   */
  protected Map<String, String> fInitParams = new HashMap<String, String>();

  protected HServletEngine fEngine = null;

  /**
   * @param pContextPath "" pour la racine, sinon commence par '/' sans '/' final
   */
  public HServletContext(String pContextPath, File pRootFolder) {
    // A null path becomes "" so that fContextPath + pPath in getRequestDispatcher never yields
    // "null/...".
    fContextPath = pContextPath == null ? "" : pContextPath;
    fRootFolder = pRootFolder;
  }

  public void hAddRegisteredServlet(XRegisteredServlet pServlet) {
    fRegisteredServlets.add(pServlet);
  }

  /** @return la servlet déclarée sous ce nom, null sinon. */
  public XRegisteredServlet hGetRegisteredServlet(String pName) {
    for (int i = 0; i < fRegisteredServlets.size(); i++) {
      XRegisteredServlet vServlet = (XRegisteredServlet) fRegisteredServlets.get(i);
      // pName is the receiver of equals, so it must not be null; a servlet whose name is null is
      // simply skipped.
      if (pName.equals(vServlet.hGetName())) return vServlet;
    }
    return null;
  }

  /** @param pExtension extension sans '.' (mime-mapping d'un web.xml) */
  public void hAddMimeType(String pExtension, String pMimeType) {
    // pExtension must not be null; "PDF" and "pdf" end up under the same key.
    fMimeTypes.put(pExtension.toLowerCase(), pMimeType);
  }

  /** Détruit les servlets initialisées. */
  public void hDestroy() {
    for (int i = 0; i < fRegisteredServlets.size(); i++) {
      XRegisteredServlet vServlet = (XRegisteredServlet) fRegisteredServlets.get(i);
      // Only servlets that hold an instance are destroyed; a failing destroy is logged and the
      // loop goes on with the next servlet.
      if (vServlet.hGetServlet() != null) {
        try {
          vServlet.hGetServlet().destroy();
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
        // Clearing the instance makes a second hDestroy call skip this servlet.
        vServlet.fServlet = null;
      }
    }
  }

  @Override
  public String getContextPath() {
    return fContextPath;
  }

  /** Un autre contexte du même moteur (uri commençant par son chemin). */
  @Override
  public ServletContext getContext(String pUri) {
    // Returns null until fEngine is set.
    return fEngine != null ? fEngine.hGetServletContext(pUri) : null;
  }

  @Override
  public int getMajorVersion() {
    // Reports Servlet API 3.1 for both the declared and the effective version.
    return 3;
  }

  @Override
  public int getMinorVersion() {
    return 1;
  }

  @Override
  public int getEffectiveMajorVersion() {
    return 3;
  }

  @Override
  public int getEffectiveMinorVersion() {
    return 1;
  }

  /** Types de la web-app d'abord, puis ceux du gestionnaire de types mime. */
  @Override
  public String getMimeType(String pFile) {
    // The extension is what follows the last dot: "doc/Report.PDF" gives "pdf", "a.tar.gz" gives
    // "gz", and "readme" gives null.
    int vIdx = pFile.lastIndexOf('.');
    if (vIdx < 0) return null;
    String vExt = pFile.substring(vIdx + 1).toLowerCase();
    String vMime = fMimeTypes.get(vExt);
    if (vMime != null) return vMime;
    return MimeMgr.getDefaultMimeMgr().searchMimeFromExt(vExt);
  }

  @Override
  public Set<String> getResourcePaths(String pPath) {
    // Returns null both when the path cannot be resolved and when it names a plain file.
    File vFolder = xGetFile(pPath);
    if (vFolder == null || !vFolder.isDirectory()) return null;
    // Example: "/img" holding the file a.png and the folder sub gives {"/img/a.png", "/img/sub/"};
    // folders get a trailing slash and the TreeSet sorts the entries.
    String vPrefix = pPath.endsWith("/") ? pPath : pPath + '/';
    Set<String> vResult = new TreeSet<String>();
    String[] vNames = vFolder.list();
    // list() returns null on an I/O error; the result is then an empty set, not null.
    if (vNames != null) {
      for (String vName : vNames) {
        vResult.add(vPrefix + vName + (new File(vFolder, vName).isDirectory() ? "/" : ""));
      }
    }
    return vResult;
  }

  @Override
  public URL getResource(String pPath) throws MalformedURLException {
    File vFile = xGetFile(pPath);
    // exists() also accepts folders, whereas getResourceAsStream needs a regular file.
    return (vFile != null && vFile.exists()) ? vFile.toURI().toURL() : null;
  }

  @Override
  public InputStream getResourceAsStream(String pPath) {
    File vFile = xGetFile(pPath);
    try {
      // The caller must close the returned stream; if the file cannot be opened, the method
      // returns null instead of throwing.
      return (vFile != null && vFile.isFile()) ? new FileInputStream(vFile) : null;
    } catch (Exception e) {
      return null;
    }
  }

  /** @param pPath chemin relatif au contexte, commençant par '/' */
  @Override
  public RequestDispatcher getRequestDispatcher(String pPath) {
    try {
      // The dispatcher gets the full uri (context path + pPath) and finds the servlet itself; when
      // no servlet matches, it is discarded and null is returned.
      XRequestDispatcher vDisp = new XRequestDispatcher(fContextPath + pPath, this);
      return vDisp.fServlet != null ? vDisp : null;
    } catch (Exception e) {
      LogMgr.publishException(e);
      return null;
    }
  }

  @Override
  public RequestDispatcher getNamedDispatcher(String pName) {
    return null;
  }

  @Override
  public Servlet getServlet(String pName) throws ServletException {
    return null;
  }

  @Override
  public Enumeration<Servlet> getServlets() {
    return Collections.enumeration(Collections.<Servlet> emptyList());
  }

  @Override
  public Enumeration<String> getServletNames() {
    return Collections.enumeration(Collections.<String> emptyList());
  }

  @Override
  public void log(String pMsg) {
    LogMgr.publishTrace(pMsg);
  }

  @Override
  public void log(Exception pException, String pMsg) {
    LogMgr.publishException(pException, pMsg);
  }

  @Override
  public void log(String pMsg, Throwable pThrowable) {
    LogMgr.publishException(pThrowable, pMsg);
  }

  @Override
  public String getRealPath(String pPath) {
    File vFile = xGetFile(pPath);
    return vFile != null ? vFile.getAbsolutePath() : null;
  }

  @Override
  public String getServerInfo() {
    return "HServletEngine/1.0";
  }

  @Override
  public String getInitParameter(String pName) {
    return fInitParams.get(pName);
  }

  @Override
  public Enumeration<String> getInitParameterNames() {
    return Collections.enumeration(fInitParams.keySet());
  }

  @Override
  public boolean setInitParameter(String pName, String pValue) {
    // Returns false and keeps the old value when the name is already set, even if pValue differs.
    if (fInitParams.containsKey(pName)) return false;
    fInitParams.put(pName, pValue);
    return true;
  }

  @Override
  public Object getAttribute(String pName) {
    synchronized (fAttributes) {
      return fAttributes.get(pName);
    }
  }

  @Override
  public Enumeration<String> getAttributeNames() {
    synchronized (fAttributes) {
      // The key set is copied under the lock, so the returned enumeration does not reflect later
      // attribute changes.
      return new Vector<String>(fAttributes.keySet()).elements();
    }
  }

  @Override
  public void setAttribute(String pName, Object pValue) {
    synchronized (fAttributes) {
      // A null value removes the attribute rather than storing null.
      if (pValue == null) fAttributes.remove(pName);
      else fAttributes.put(pName, pValue);
    }
  }

  @Override
  public void removeAttribute(String pName) {
    synchronized (fAttributes) {
      fAttributes.remove(pName);
    }
  }

  @Override
  public String getServletContextName() {
    return fContextPath;
  }

  @Override
  public ServletRegistration.Dynamic addServlet(String pName, String pClassName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ServletRegistration.Dynamic addServlet(String pName, Servlet pServlet) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ServletRegistration.Dynamic addServlet(String pName, Class<? extends Servlet> pClass) {
    throw new UnsupportedOperationException();
  }

  @Override
  public <T extends Servlet> T createServlet(Class<T> pClass) throws ServletException {
    throw new UnsupportedOperationException();
  }

  @Override
  public ServletRegistration getServletRegistration(String pName) {
    return null;
  }

  @Override
  public Map<String, ? extends ServletRegistration> getServletRegistrations() {
    return Collections.emptyMap();
  }

  @Override
  public FilterRegistration.Dynamic addFilter(String pName, String pClassName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public FilterRegistration.Dynamic addFilter(String pName, Filter pFilter) {
    throw new UnsupportedOperationException();
  }

  @Override
  public FilterRegistration.Dynamic addFilter(String pName, Class<? extends Filter> pClass) {
    throw new UnsupportedOperationException();
  }

  @Override
  public <T extends Filter> T createFilter(Class<T> pClass) throws ServletException {
    throw new UnsupportedOperationException();
  }

  @Override
  public FilterRegistration getFilterRegistration(String pName) {
    return null;
  }

  @Override
  public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
    return Collections.emptyMap();
  }

  @Override
  public SessionCookieConfig getSessionCookieConfig() {
    return null;
  }

  @Override
  public void setSessionTrackingModes(Set<SessionTrackingMode> pModes) {
    throw new UnsupportedOperationException();
  }

  /** Pas de sessions dans ce moteur. */
  @Override
  public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
    // No session tracking mode is ever supported, so both the default and the effective sets are
    // empty.
    return EnumSet.noneOf(SessionTrackingMode.class);
  }

  @Override
  public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
    return EnumSet.noneOf(SessionTrackingMode.class);
  }

  @Override
  public void addListener(String pClassName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public <T extends EventListener> void addListener(T pListener) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void addListener(Class<? extends EventListener> pClass) {
    throw new UnsupportedOperationException();
  }

  @Override
  public <T extends EventListener> T createListener(Class<T> pClass) throws ServletException {
    throw new UnsupportedOperationException();
  }

  @Override
  public JspConfigDescriptor getJspConfigDescriptor() {
    return null;
  }

  @Override
  public ClassLoader getClassLoader() {
    // Every context shares the loader of this class; no per-web-app loader is used.
    return HServletContext.class.getClassLoader();
  }

  @Override
  public void declareRoles(String... pRoleNames) {
  }

  @Override
  public String getVirtualServerName() {
    return null;
  }

  /** Fichier d'un chemin relatif au dossier racine (null sans dossier racine ou si le chemin en sort). */
  protected File xGetFile(String pPath) {
    // Any path containing "..", even inside a name such as "a..b", returns null, as do a missing
    // root folder and a null path.
    if (fRootFolder == null || pPath == null || pPath.indexOf("..") >= 0) return null;
    // "" and "/" map to the root itself; otherwise one leading '/' is dropped, so with root
    // /srv/app "/WEB-INF/web.xml" gives /srv/app/WEB-INF/web.xml.
    return pPath.length() == 0 || pPath.equals("/") ? fRootFolder : new File(fRootFolder, pPath.startsWith("/") ? pPath.substring(1) : pPath);
  }
}
